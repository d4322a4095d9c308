/*
 * Loads a paged list of playable entries through ApiListLoader and joins each entry with the
 * related objects sent in the same response. The no-argument constructor requests the playlist
 * path and also reads a collect count from the extra info; the albumId constructor requests the
 * album path and adds albumid to the request. parseRelatedData fills seven id-keyed tables, and
 * parseItem resolves each entry against them. getPlayInfos then turns the loaded entries into
 * PlayItem objects for playback.
 */
package com.alvevel.reading.productaudioplay.model;

import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;

public class AudioPlayList extends ApiListLoader {

    @Override
    protected Object parseListItem(JSONObject jsonObject) {
        return parseItem(jsonObject);
    }

    /**
     * 0 selects the playlist path and collect count, 1 the album path with an albumid parameter;
     * fixed by the constructor.
     */
    private final int listType;
    private final long albumId;

    public AudioPlayList() {
        super();
        listType = 0;
        albumId = 0;
    }

    public AudioPlayList(long albumId) {
        super();
        listType = 1;
        this.albumId = albumId;
    }

    @Override
    protected String getPath() {
        return listType == 0 ? "/ugc/picturebook/playlist/uid/list" :
                "/ugc/album/single/list";
    }

    @Override
    protected void fillRequestParams(JSONObject jsonObject) {
        // The base parameters come first; the album id is added only in album mode.
        super.fillRequestParams(jsonObject);
        if (listType == 1) {
            try {
                jsonObject.put("albumid", albumId);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Builds a fresh list on each call; every held item is cast to PlayAudioItem, as parseItem
     * produces, and converted with toPlayInfo, which needs the album and target that parseItem
     * set.
     */
    public ArrayList<PlayItem> getPlayInfos() {
        ArrayList<PlayItem> array = new ArrayList<>();
        for (int i = 0; i < itemCount(); i++) {
            PlayAudioItem item = (PlayAudioItem) itemAt(i);
            array.add(item.toPlayInfo());
        }
        return array;
    }

    private int collectCount;

    public int getCollectCount() {
        return collectCount;
    }

    /**
     * The size of the whole list, beyond the pages loaded: the server's collect count for the user
     * playlist; an album list has no such count, so the items held.
     */
    public int totalCount() {
        return listType == 0 ? collectCount : itemCount();
    }

    public void removeItem(PlayAudioItem item) {
        // Removes from the inherited items list, then tells listeners to refresh; collectCount is
        // not lowered, so totalCount for the playlist stays as the server sent it.
        items.remove(item);
        // 通知列表更新
        notifyListUpdate();
    }

    @Override
    protected void parseExtraInfo(JSONObject jsonObject) {
        // Only the playlist response carries the collect count; in album mode collectCount stays
        // 0.
        if (listType == 0) {
            collectCount = jsonObject.optInt("colleccount");
        }
    }

    /**
     * Joins one entry with the lookup tables, so it only finds what parseRelatedData has already
     * stored. A missing album falls back to the shared AlbumInfo instance, whose cover is null, so
     * a type 1 song then gets a null cover. Type 1 needs a song under its audio id; every other
     * type takes the product route and needs both a product audio and its product. When a needed
     * object is missing the method returns null instead of an item.
     */
    protected PlayAudioItem parseItem(JSONObject json) {
        PlayAudioItem item = new PlayAudioItem();
        item.parse(json);
        long albumId = item.getAlbumId();
        AlbumInfo album = albums.get(albumId);
        if (album == null) {
            album = AlbumInfo.getInstance();
        }
        item.setAlbum(album);

        if (item.getAudioType() == 1) {
            AudioInfo audio = songs.get(item.getAudioId());
            if (audio == null) {
                return null;
            }
            // The song takes the album's cover, which toPlayInfo later reads for the item's cover
            // URLs.
            audio.setCover(album.getCover());
            item.setTarget(audio);
        }else {
            AudioProductInfo audio = productAudios.get(item.getAudioId());
            if (audio == null) {
                return null;
            }
            ProductInfo productInfo = products.get(audio.getProductId());
            if (productInfo == null) {
                return null;
            }
            productInfo.setAudioModel(audio);
            // A missing book is replaced by an empty BookInfo with an empty LevelInfo, so a
            // product resolved here always has a book for toPlayInfo to read; levels.get and
            // users.get may still yield null.
            BookInfo book = books.get(productInfo.getBookId());
            if (book != null) {
                book.setLevelInfo(levels.get(book.getLevel()));
                productInfo.setBook(book);
            }else {
                BookInfo empty = new BookInfo();
                empty.setLevelInfo(new LevelInfo());
                productInfo.setBook(empty);
            }
            productInfo.setAuthor(users.get(productInfo.getUid()));
            item.setTarget(productInfo);
        }

        return item;
    }

    /**
     * Lookup tables filled by parseRelatedData and read by parseItem. Nothing here clears them, so
     * entries from earlier pages stay, and a later object with the same id replaces the earlier
     * one.
     */
    private final LongSparseArray<AudioProductInfo> productAudios = new LongSparseArray<>();
    private final LongSparseArray<BookInfo> books = new LongSparseArray<>();
    private final LongSparseArray<ProductInfo> products = new LongSparseArray<>();
    private final LongSparseArray<UserInfo> users = new LongSparseArray<>();
    private final SparseArray<LevelInfo> levels = new SparseArray<>();
    private final LongSparseArray<AudioInfo> songs = new LongSparseArray<>();
    private final LongSparseArray<AlbumInfo> albums = new LongSparseArray<>();

    @Override
    protected void parseRelatedData(JSONObject result) {
        // Each array is optional; missing or empty arrays are skipped and non-object elements are
        // ignored. Product audios are keyed by audio id, the same id a list entry carries.
        JSONArray productAudios = result.optJSONArray("productaudios");

        if (productAudios != null && productAudios.length() > 0) {
            int len = productAudios.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = productAudios.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                AudioProductInfo productAudio = new AudioProductInfo();
                productAudio.parseJson(object);
                this.productAudios.put(productAudio.getAudioId(), productAudio);
            }
        }

        JSONArray books = result.optJSONArray("books");
        if (books != null && books.length() > 0) {
            int len = books.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = books.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                BookInfo book = new BookInfo();
                book.parseJson(object);
                this.books.put(book.getBookId(), book);
            }
        }

        // Products are keyed by product id, the id a product audio points to.
        JSONArray products = result.optJSONArray("products");
        if (products != null && products.length() > 0) {
            int len = products.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = products.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                ProductInfo product = new ProductInfo();
                product.fromJson(object);
                this.products.put(product.getProductId(), product);
            }
        }

        JSONArray users = result.optJSONArray("users");
        if (users != null && users.length() > 0) {
            int len = users.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = users.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                UserInfo user = new UserInfo();
                user.fromJson(object);
                this.users.put(user.getId(), user);
            }
        }

        // Levels have an int key, so they go in a SparseArray, looked up by a book's level.
        JSONArray levels = result.optJSONArray("levels");
        if (levels != null && levels.length() > 0) {
            int len = levels.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = levels.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                LevelInfo level = new LevelInfo();
                level.parse(object);
                this.levels.put(level.getLevel(), level);
            }
        }

        JSONArray songs = result.optJSONArray("songs");
        if (songs != null && songs.length() > 0) {
            int len = songs.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = songs.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                AudioInfo song = new AudioInfo();
                song.parseJson(object);
                this.songs.put(song.getAudioId(), song);
            }
        }

        JSONArray albums = result.optJSONArray("albums");
        if (albums != null && albums.length() > 0) {
            int len = albums.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = albums.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                AlbumInfo album = new AlbumInfo();
                album.parse(object);
                this.albums.put(album.getAlbumId(), album);
            }
        }
    }
}
