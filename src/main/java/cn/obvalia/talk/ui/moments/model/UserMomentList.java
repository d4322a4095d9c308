/*
 * Loads a given owner's moments from /ugc/live/get with no file cache. Its request adds busstype
 * and version beyond what PodcastList sends. The users array of each response fills a uid-keyed
 * cache that parseMoment reads to attach authors; when a uid is missing the author stays null.
 */
package cn.obvalia.talk.ui.moments.model;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMomentList extends ApiListLoader {
    private final LongSparseArray<UserInfo> userCache = new LongSparseArray<>();
    private long ownerId;

    public UserMomentList(long ownerId) {
        this.ownerId = ownerId;
    }

    protected Moment parseMoment(JSONObject js) {
        Moment m = new Moment().parse(js);
        m.setAuthor(this.userCache.get(m.getUid()));
        return m;
    }

    @Override
    protected void fillQueryBody(JSONObject js) {
        try {
            // JSONObject.put declares JSONException; it is rethrown unchecked through sneakyThrow,
            // so the override keeps the inherited signature.
            super.fillQueryBody(js);
            js.put("owner", this.ownerId);
            js.put("filter", 1);
            js.put("busstype", 1);
            js.put("version", 1);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    @Override
    protected Object parseItem(JSONObject js) {
        return this.parseMoment(js);
    }

    @Override
    protected void parseExtraData(JSONObject js) {
        JSONArray userArray = js.optJSONArray("users");
        if(userArray != null && userArray.length() > 0) {
            int i = 0;

            for(int n = userArray.length(); i < n; ++i) {
                JSONObject jsonObject = userArray.optJSONObject(i);
                UserInfo userInfo = (new UserInfo()).fromJson(jsonObject);
                // A repeated uid overwrites the earlier entry, and entries persist across pages.
                this.userCache.put(userInfo.getId(), userInfo);
            }
        }

    }

    @Override
    protected String getPath() {
        return "/ugc/live/get";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
