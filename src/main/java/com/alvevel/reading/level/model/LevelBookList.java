/*
 * Pages a book list for one difficulty from the level list path, turning each item into a BookInfo
 * marked read or published from two id sets. restoreJson fills those sets from the JSON before the
 * base class builds items, then reads level info, counts, the explanation flag, route and guide
 * text. setFilter restarts loading under a new filter. publishBook and markRead update both the id
 * sets and the loaded book, so the list stays consistent without reloading.
 */
package com.alvevel.reading.level.model;

import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.book.data.BookInfo;

import java.util.HashSet;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class LevelBookList extends ApiListLoader {
    // 发布过的绘本id
    private final HashSet<Long> publishIds = new HashSet<>();
    // 读过的绘本id
    private final HashSet<Long> readIds = new HashSet<>();
    // 当前的难度
    private int difficulty;
    // 过滤
    private int filter;
    // 级别信息
    private LevelInfo levelInfo = new LevelInfo();
    // 书籍总数
    private long totalBookCount;
    // 当前难度书籍数目
    private long difficultyCount;
    // 是否显示说明
    private boolean showExplain;
    // PKroute
    private String pkRoute;
    // 引导语
    private String guideText;

    public LevelBookList(int difficulty) {
        this.difficulty = difficulty;
    }

    public boolean setFilter(int filter) {
        // The same filter with items already loaded is a no-op that returns false; with no items,
        // even an unchanged filter reloads.
        if (this.filter == filter && itemCount() != 0)
            return false;

        this.filter = filter;
        // Clearing before refresh drops books loaded under the old filter.
        clear();
        refresh();
        return true;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return buildBook(jsonObject);
    }

    @Override
    @SneakyThrows
    protected void saveJson(JSONObject jsonObject) {
        super.saveJson(jsonObject);
        // Adds filter, difficulty and version 1 to what the base class saves. @SneakyThrows covers
        // the checked JSONException that put declares.
        jsonObject.putOpt("filter", filter);
        jsonObject.putOpt("difficulty", difficulty);
        jsonObject.put("version", 1);
    }

    @Override
    protected void restoreJson(JSONObject jsonObject) {
        final JSONArray readIdsJson = jsonObject.optJSONArray("readids");
        // Ids are added, never replaced, so ids from earlier pages stay in the sets.
        if (null != readIdsJson && readIdsJson.length() > 0) {
            final int length = readIdsJson.length();
            for (int i = 0; i < length; i++) {
                readIds.add(readIdsJson.optLong(i));
            }
        }
        final JSONArray publishIdsJson = jsonObject.optJSONArray("publishids");
        if (null != publishIdsJson && publishIdsJson.length() > 0) {
            final int length = publishIdsJson.length();
            for (int i = 0; i < length; i++) {
                publishIds.add(publishIdsJson.optLong(i));
            }
        }
        // The items after the ids: buildBook marks each book read or published from them (read
        // before them, the first page's books were never marked).
        super.restoreJson(jsonObject);

        final JSONObject levelInfoJson = jsonObject.optJSONObject("levelinfo");
        levelInfo.parse(levelInfoJson);
        pkRoute = jsonObject.optString("pkroute");
        showExplain = jsonObject.optBoolean("isshowexplain");
        totalBookCount = jsonObject.optInt("totalbookcn");
        guideText = jsonObject.optString("guidetext");

        final JSONArray difficultyInfoArray = jsonObject.optJSONArray("difficultyinfos");
        // Only the first entry whose difficulty matches this list's is used. For example, with
        // entries for difficulties 1, 2 and 3 and a list difficulty of 2, the loop stops at the
        // second. With no match, difficultyCount keeps its previous value.
        if (null != difficultyInfoArray) {
            DifficultyInfo difficultyInfo = new DifficultyInfo();
            for (int i = 0; i < difficultyInfoArray.length(); i++) {
                difficultyInfo.parse(difficultyInfoArray.optJSONObject(i));
                if (difficultyInfo.getDifficulty() == difficulty) {
                    difficultyCount = difficultyInfo.getCount();
                    break;
                }
            }
        }
    }

    protected BookInfo buildBook(JSONObject jsonObject) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.parseJson(jsonObject);
        // Every book is given the same LevelInfo object that this list holds and updates in
        // restoreJson.
        bookInfo.setLevelInfo(levelInfo);
        final long bookId = bookInfo.getBookId();
        bookInfo.setRead(isRead(bookId));
        bookInfo.setPublished(isPublished(bookId));
        return bookInfo;
    }

    @Override
    protected String getPath() {
        return "/ugc/picturebook/level/list";
    }

    // The books loaded so far under the current filter.
    public int getBookCount() {
        return itemCount();
    }

    public long getTotalBookCount() {
        return totalBookCount;
    }

    public long getDifficultyCount() {
        return difficultyCount;
    }

    public boolean isShowExplain() {
        return showExplain;
    }

    public String getPkRoute() {
        return pkRoute;
    }

    public String getGuideText() {
        return guideText;
    }

    private boolean isPublished(long bookId) {
        return publishIds.contains(bookId);
    }

    private boolean isRead(long bookId) {
        return readIds.contains(bookId);
    }

    public boolean publishBook(long bookId) {
        // Returns false if the book is already published or is not among the loaded items; in the
        // latter case the id is not recorded.
        if (publishIds.contains(bookId)) {
            return false;
        }
        BookInfo bookInfo = findBook(bookId);
        if (null == bookInfo) {
            return false;
        }
        publishIds.add(bookId);
        bookInfo.setPublished(true);
        return true;
    }

    public boolean markRead(long bookId) {
        // Follows the same rule as publishBook, for read ids.
        if (readIds.contains(bookId)) {
            return false;
        }
        BookInfo bookInfo = findBook(bookId);
        if (null == bookInfo) {
            return false;
        }

        bookInfo.setRead(true);
        readIds.add(bookId);
        return true;
    }

    private BookInfo findBook(long bookId) {
        // Linear scan of the loaded items; the first book with a matching id wins.
        for (int i = 0, n = items.size(); i < n; i++) {
            BookInfo bookInfo = (BookInfo) items.get(i);
            if (bookInfo.getBookId() == bookId) {
                return bookInfo;
            }
        }
        return null;
    }
}
