/*
 * Describes one recorded picture-book product: ids, state, counters and flags that fromJson reads
 * from the server. The book, author, text and audio model are set afterwards by whoever parsed the
 * surrounding response. Counters and flags have setters so like and collect actions can update the
 * object in place. buildShareInfo combines the product, its book and its author into share
 * content, with a route label and a title that depends on whether the signed-in user is the
 * author.
 */
package com.alvevel.reading.product.picturebook;

import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.share.ShareContent;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.productaudioplay.model.AudioProductInfo;
import cn.cydevex.module.account.UserInfo;

import java.io.Serializable;

import org.json.JSONObject;

public class ProductInfo implements Serializable {

    public enum ProductState {
        Unfinished(0),
        Finished(1),
        Published(2);

        private final int value;

        ProductState(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to Unfinished, and fromJson passes 0 when the key is absent.
         */
        static ProductState fromValue(int v) {
            for (ProductState state : ProductState.values()) {
                if (state.value == v) {
                    return state;
                }
            }
            return Unfinished;
        }
    }

    public long getProductId() {
        return productId;
    }

    public long getBookId() {
        return bookId;
    }

    public BookInfo getBook() {
        return book;
    }

    public void setBook(BookInfo newBook) {
        // Null is ignored, so book never becomes null and keeps its default empty BookInfo until a
        // real one is given.
        if (null != newBook) {
            this.book = newBook;
        }
    }

    public long getUid() {
        return uid;
    }

    public UserInfo getAuthor() {
        return author;
    }

    public void setAuthor(UserInfo newAuthor) {
        // Null keeps the previous author, which starts as an empty UserInfo.
        if (null != newAuthor) {
            author = newAuthor;
        }
    }

    public ProductState getState() {
        return state;
    }

    public long getPlayCount() {
        return playCount;
    }

    public void setPlayCount(long newPlayCount) {
        playCount = newPlayCount;
    }

    public String getPlayCountText() {
        // At 10000 or more the count is divided by 1000 with integer division, so 23456 gives 23;
        // below that the full count is returned as text.
        if (playCount >= 10000) {
            return playCount / 1000 + "";
        }
        return Long.toString(playCount);
    }

    public void setLikeCount(long newLikeCount) {
        likeCount = newLikeCount;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public void setLike(boolean newLike) {
        isLike = newLike;
    }

    public boolean isLike() {
        return isLike;
    }

    public long getReserved() {
        return reserved;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setTimeStamp(long timestamp) {
        this.timeStamp = timestamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setCollect(boolean collect) {
        isCollect = collect;
    }

    public boolean isCollect() {
        return isCollect;
    }

    public int getProductType() {
        return productType;
    }

    public void setText(String newText) {
        this.text = newText;
    }

    public String getText() {
        return text;
    }

    public void setAudioModel(AudioProductInfo audioModel) {
        if (null != audioModel) {
            this.audioModel = audioModel;
        }
    }

    public AudioProductInfo getAudioModel() {
        return audioModel;
    }

    /**
     * Leaves book, author, text, timeStamp and audioModel untouched; missing keys read as 0 or
     * false, and a missing state becomes Unfinished.
     */
    public void fromJson(JSONObject jsonData) {
        productId = jsonData.optLong("productid");
        bookId = jsonData.optLong("bookid");
        uid = jsonData.optLong("uid");
        state = ProductState.fromValue(jsonData.optInt("state"));
        playCount = jsonData.optLong("playcount");
        likeCount = jsonData.optLong("likecount");
        isLike = jsonData.optBoolean("islike");
        reserved = jsonData.optLong("");
        publishTime = jsonData.optLong("publishtime");
        score = jsonData.optInt("score");
        rank = jsonData.optInt("rank");
        isCollect = jsonData.optBoolean("iscollect");
        productType = jsonData.optInt("producttype");
    }

    /**
     * 分享画本
     *
     * @param official 是否是分享老师发现
     */
    public ShareContent buildShareInfo(boolean official) {
        // Official shares use the book id path and pass the product id as a query parameter, while
        // others use the product id path. With bookId 12, productId 34 and screen value 1 this
        // gives /picturebook/product_official/12?screen=1&product_id=34&view=detail, or
        // /picturebook/product/34?screen=1&view=detail.
        String label = "/picturebook/product/";
        if (official) {
            label = "/picturebook/product_official/";
            label += bookId;
            label += "?screen=" + book.getScreen().getValue();
            label += "&product_id=" + productId;
            label += "&view=detail";
        } else {
            label += productId;
            label += "?screen=" + book.getScreen().getValue();
            label += "&view=detail";
        }

        String title;
        // The self title is chosen when the author's id equals the signed-in user's id; otherwise
        // the title names the author.
        if (author.getId() == AppComponents.getAccountManager().getUserId()) {
            title = "我录的星星绘本「" + book.getTitle() + "」，来当我的第一个支持者吧！";
        } else {
            title = "" + author.getName() + "录的星星绘本「" + book.getTitle() + "」，英语就该这么玩~";
        }

        // The title and the description are each passed twice; the image is the book's tiny cover
        // URL and the label is the route built above.
        return new ShareContent(title, title,
                "嘿～ 我们都在星星读绘本，免费又好玩，一起来呗？！",
                "嘿～ 我们都在星星读绘本，免费又好玩，一起来呗？！",
                book.getTinyCoverUrl(), label);
    }

    private long productId;
    private long bookId;
    /**
     * book, author and audioModel start as empty instances, so the getters and buildShareInfo have
     * objects to read before the setters run.
     */
    private BookInfo book = new BookInfo();
    private long uid;
    private UserInfo author = new UserInfo();
    private ProductState state;
    private long playCount;
    private long likeCount;
    private boolean isLike;
    private long reserved;
    private long publishTime;
    private int score;
    private int rank;
    private long timeStamp;
    private boolean isCollect;
    private int productType;
    private String text;
    private AudioProductInfo audioModel = new AudioProductInfo();
    private boolean flag = false;
}
