/*
 * One list entry that names an audio by type and id. AudioPlayList parses it, then sets its album
 * and the resolved target object. Type 1 targets an AudioInfo, type 0 a ProductInfo with its book
 * and audio model; toPlayInfo and getAudioUrl read the target by that type, so setAlbum and
 * setTarget must come first.
 */
package com.alvevel.reading.productaudioplay.model;

import java.io.Serializable;

import org.json.JSONObject;

import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;

public class PlayAudioItem implements Serializable {
    private long playId;
    private long albumId;
    private int audioType;
    private long audioId;
    private Object target;
    private AlbumInfo album;
    private boolean showLyric;
    private boolean collect;

    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        playId = jsonObject.optLong("playid");
        albumId = jsonObject.optLong("albumid");
        audioType = jsonObject.optInt("audiotype");
        audioId = jsonObject.optLong("audioid");
        // collect defaults to true and showLyric to false when the keys are missing.
        collect = jsonObject.optBoolean("iscollect", true);
        showLyric = jsonObject.optBoolean("isshowlyric", false);
    }

    /**
     * Copies the shared fields for any type, then fills cover, title, URL and collected only for
     * types 1 and 0; other types return with those left unset. The album must be set, as its title
     * is read first.
     */
    public PlayItem toPlayInfo() {
        PlayItem info = new PlayItem();
        info.setAlbumTitle(album.getTitle());
        info.setAlbumId(getAlbumId());
        info.setItemId(getAudioId());
        info.setType(getAudioType());
        info.setShowLyric(isShowLyric());

        if (audioType == 1) {
            AudioInfo audioModel = (AudioInfo) target;
            CoverInfo coverInfo = audioModel.getCover();
            // A null cover, as when the album fell back to the shared AlbumInfo, gives empty cover
            // strings.
            if (coverInfo != null) {
                info.setOriginCover(coverInfo.getOriginCover());
                info.setTinyCover(coverInfo.getTinyCover());
            }else {
                info.setOriginCover("");
                info.setTinyCover("");
            }
            info.setTitle(audioModel.getTitle());
            info.setUrl(audioModel.getUrl());
            info.setCollected(isCollect());
        } else if (audioType == 0) {
            ProductInfo productInfo = (ProductInfo) target;
            // AudioPlayList attaches a book, possibly an empty one, to every product it resolves,
            // so getBook() has a value here.
            BookInfo bookInfo = productInfo.getBook();
            AudioProductInfo audioModel = productInfo.getAudioModel();
            info.setOriginCover(bookInfo.getOriginCoverUrl());
            info.setTinyCover(bookInfo.getTinyCoverUrl());
            info.setTitle(bookInfo.getTitle());
            info.setUrl(audioModel.getUrl());
            info.setCollected(isCollect());
        }

        return info;
    }

    public void setAlbum(AlbumInfo album) {
        this.album = album;
    }

    public long getPlayId() {
        return playId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public int getAudioType() {
        return audioType;
    }

    public long getAudioId() {
        return audioId;
    }

    public Object getTarget() {
        return target;
    }

    public boolean isShowLyric() {
        return showLyric;
    }

    public boolean isCollect() {
        return collect;
    }

    public AlbumInfo getAlbum() {
        return album;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    /**
     * The audio URL, or "" for unknown types.
     */
    public String getAudioUrl() {
        // Casts target by type, as toPlayInfo does.
        if (audioType == 1) {
            return ((AudioInfo) target).getUrl();
        }else if (audioType == 0) {
            return ((ProductInfo) target).getAudioModel().getUrl();
        }else {
            return "";
        }
    }
}
