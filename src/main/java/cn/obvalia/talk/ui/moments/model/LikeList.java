/*
 * Loads the paged list of likes for one moment, turning each item into a Like. The request body
 * carries the moment id and, when set, a limit. Users sent alongside the likes go to the app-wide
 * member manager rather than a local cache.
 */
package cn.obvalia.talk.ui.moments.model;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeList extends ApiListLoader {
    private final long momentId;
    private int limit;

    public LikeList(long momentId) {
        this.momentId = momentId;
        this.limit = 0;
    }

    /**
     * Takes effect on the next request body; zero or a negative value leaves the limit out of the
     * request.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    protected Like parseLike(JSONObject js) {
        return (new Like()).parse(js);
    }

    @Override
    protected void parseExtraData(JSONObject js) {
        JSONArray userArray = js.optJSONArray("users");
        if(userArray != null && userArray.length() > 0) {
            int i = 0;

            for(int n = userArray.length(); i < n; ++i) {
                JSONObject jsonObject = userArray.optJSONObject(i);
                UserInfo userInfo = (new UserInfo()).fromJson(jsonObject);
                // Because users go to the shared member manager, they are visible outside this
                // list.
                AppComponents.getMemberInfoManager().addMember(userInfo);
            }
        }

    }

    @Override
    protected void fillQueryBody(JSONObject js) {
        try {
            super.fillQueryBody(js);
            js.put("", this.momentId);
            if(this.limit > 0) {
                js.put("limit", this.limit);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    @Override
    protected Object parseItem(JSONObject js) {
        return this.parseLike(js);
    }

    @Override
    protected String getPath() {
        return "/ugc/live/like/list";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
