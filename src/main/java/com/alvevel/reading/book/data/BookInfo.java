/*
 * Holds one picture book as parsed from server JSON, plus flags and related objects that API code
 * sets afterwards. parseJson fills the core fields from a book object. Read, explain,
 * breakthrough, publish, level, difficulty and lock details come through setters, because they
 * arrive elsewhere in a response. Derived checks such as isLocked, isNewVersion, isFeatured and
 * getDifficultyLetter only read these stored values. As a Serializable class, its non-transient
 * fields must be serializable types for an instance to be written out.
 */
package com.alvevel.reading.book.data;

import cn.cydevex.util.Logger;
import com.alvevel.reading.explain.model.LockStatus;
import com.alvevel.reading.level.model.DifficultyInfo;
import com.alvevel.reading.level.model.LevelInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInfo implements Serializable {
    private long bookId;
    private int level;
    private String tinyCoverUrl;
    private String originCoverUrl;
    private String title;
    /**
     * Set from the numeric screen field through ScreenType.fromValue, so an unknown number becomes
     * Vertical.
     */
    private ScreenType screen;
    private int pageCount;
    private boolean read;
    private boolean readExplain;
    private boolean published;
    private boolean breakthrough;
    private boolean openBox;
    private boolean finishBreakthrough;
    private String breakthroughRoute;

    /** 绘本的播放次数 */
    private int playCount;

    private LevelInfo levelInfo;

    /** 是否是新版本绘本 */
    private int version;
    private int score;

    /** 绘本难度系数 */
    private int difficulty;
    /** 绘本是否为 vip 专享绘本 */
    private boolean vip;
    /** 讲解解锁状态 */
    private LockStatus lockInfo;

    /**
     * Starts as an empty DifficultyInfo, so getDifficultyInfo returns a non-null object until a
     * setter replaces it.
     */
    private DifficultyInfo difficultyInfo = new DifficultyInfo();

    public void parseJson(JSONObject json) {
        try {
            // bookid, level and screen use the throwing getters. If one is missing or not a
            // number, the JSONException is logged and every field after it keeps its previous
            // value. The other fields take JSON defaults: counts 0, title empty, difficulty 1, vip
            // false.
            bookId = json.getLong("bookid");
            level = json.getInt("level");
            title = json.optString("title");
            // Without a cover object both cover URLs are left unchanged, which is null on a fresh
            // instance.
            JSONObject cover = json.optJSONObject("cover");
            if (cover != null) {
                tinyCoverUrl = cover.optString("tiny");
                originCoverUrl = cover.optString("origin");
            }

            screen = ScreenType.fromValue(json.getInt("screen"));
            pageCount = json.optInt("pagecount");
            playCount = json.optInt("playcount");
            version = json.optInt("version", 0);
            score = json.optInt("score", 0);
            difficulty = json.optInt("difficulty", 1);
            vip = json.optBoolean("isvip", false);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
    }

    public void setLockInfo(LockStatus lockInfo) {
        this.lockInfo = lockInfo;
    }

    public boolean isLocked() {
        // No lock info, as when a book detail has no explain section, counts as unlocked.
        if (null == lockInfo) {
            return false;
        }

        // Only the sign-in (1) and share (2) statuses lock. Unlock (0) and any other status value
        // return false.
        return lockInfo.getStatus() == LockType.signInLock.getValue() || lockInfo.getStatus() == LockType.shareLock.getValue();
    }

    public LockStatus getLockInfo() {
        return lockInfo;
    }

    public long getBookId() {
        return bookId;
    }

    public int getLevel() {
        return level;
    }

    public String getTinyCoverUrl() {
        return tinyCoverUrl;
    }

    public String getOriginCoverUrl() {
        return originCoverUrl;
    }

    public String getTitle() {
        return title;
    }

    public ScreenType getScreen() {
        return screen;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setReadExplain(boolean read) {
        this.readExplain = read;
    }

    public void setBreakthrough(boolean breakthrough) {
        this.breakthrough = breakthrough;
    }

    public boolean isBreakthrough() {
        return breakthrough;
    }

    public void setOpenBox(boolean openBox) {
        this.openBox = openBox;
    }

    public boolean isOpenBox() {
        return openBox;
    }

    public void setFinishBreakthrough(boolean finishBreakthrough) {
        this.finishBreakthrough = finishBreakthrough;
    }

    public void setBreakthroughRoute(String breakthroughRoute) {
        this.breakthroughRoute = breakthroughRoute;
    }

    public String getBreakthroughRoute() {
        return breakthroughRoute;
    }

    public boolean isFinishBreakthrough() {
        return finishBreakthrough;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isReadExplain() {
        return readExplain;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isPublished() {
        return published;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public LevelInfo getLevelInfo() {
        return levelInfo;
    }

    public void setLevelInfo(LevelInfo levelInfo) {
        this.levelInfo = levelInfo;
    }

    public boolean isNewVersion() {
        // Only version 1 counts as new; the parse default of 0 and any other number do not.
        return this.version == 1;
    }

    public int getDifficulty() {
        return difficulty;
    }

    /** 返回难度系数的字母标识 */
    public String getDifficultyLetter() {
        // Adds 64 to the char code: 1 gives 'A' (65) and 3 gives 'C' (67). The parse default of 1
        // therefore shows as 'A'.
        return String.valueOf((char)(difficulty + 64));
    }

    /** 是否为 VIP 专享绘本 */
    public boolean isVip() {
        return vip;
    }

    /** 设置难度信息 */
    public void setDifficultyInfo(DifficultyInfo difficultyInfo) {
        this.difficultyInfo = difficultyInfo;
    }

    /** 获取难度信息 */
    public DifficultyInfo getDifficultyInfo() {
        return difficultyInfo;
    }

    public boolean isFeatured() {
        // Only a score of exactly 1 marks the book as featured, and the parse default is 0.
        return score == 1;
    }

    public enum ScreenType {
        Vertical(0), Horizontal(1);
        private final int value;

        ScreenType(int v) {
            value = v;
        }

        /**
         * Searches the two constants in order. Any value other than 0 or 1 falls back to Vertical
         * instead of failing.
         */
        public static ScreenType fromValue(int value) {
            for (ScreenType type : ScreenType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Vertical;
        }

        public int getValue() {
            return value;
        }
    }
}
