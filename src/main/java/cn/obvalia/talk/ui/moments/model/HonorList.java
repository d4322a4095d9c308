/*
 * Loads a paged list of moments from the honor endpoint, parsing each item into a Moment. The
 * users and vipinfos arrays of each response fill two uid-keyed caches in parseExtraData.
 * parseMoment reads the user cache to attach authors, and getVipInfo reads the VIP cache. Nothing
 * removes cache entries, so users and VIP data from earlier pages stay available.
 */
package cn.obvalia.talk.ui.moments.model;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;
import com.alvevel.reading.vip.model.VipStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class HonorList extends ApiListLoader {

    private final LongSparseArray<UserInfo> userCache = new LongSparseArray<>();
    private final LongSparseArray<VipStatus> vipCache = new LongSparseArray<>();

    public HonorList() {
    }

    protected Moment parseMoment(JSONObject js) {
        Moment m = new Moment().parse(js);
        // The author is null when no user with this uid has been cached yet.
        m.setAuthor(this.userCache.get(m.getUid()));
        // hidden moments are left out of the list
        return m.isHidden() ? null : m;
    }

    /**
     * Linear scan by id: only the first match is replaced and true returned, false if none
     * matches, and no list update notification is sent.
     */
    public boolean replaceMoment(Moment moment) {
        for(int i = 0; i < this.itemCount(); ++i) {
            Moment item = (Moment)this.itemAt(i);
            if(moment.getId() == item.getId()) {
                this.items.set(i, moment);
                return true;
            }
        }

        return false;
    }

    public VipStatus getVipInfo(long uid) {
        VipStatus status = this.vipCache.get(uid);
        // Never returns null: an unknown uid yields a fresh default VipStatus, which is not stored
        // in the cache.
        return status == null ? new VipStatus() : status;
    }

    @Override
    protected void fillQueryBody(JSONObject data) {
        try {
            super.fillQueryBody(data);
            // JSONObject.put declares JSONException; the catch rethrows it unchecked through
            // sneakyThrow, so this override needs no throws clause.
            data.put("version", 1);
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
                JSONObject userJson = userArray.optJSONObject(i);
                UserInfo userInfo = (new UserInfo()).fromJson(userJson);
                this.userCache.put(userInfo.getId(), userInfo);
            }
        }

        JSONArray vipArray = js.optJSONArray("vipinfos");
        if(vipArray != null && vipArray.length() > 0) {
            for(int i = 0; i < vipArray.length(); ++i) {
                JSONObject jsonObject = vipArray.optJSONObject(i);
                // Each VIP entry is keyed by its own uid, so a later entry for the same uid
                // overwrites the earlier one.
                if (null != jsonObject) {
                    VipStatus vipStatus = new VipStatus();
                    vipStatus.parse(jsonObject);
                    vipCache.put(vipStatus.getUid(), vipStatus);
                }
            }
        }

    }

    @Override
    protected String getPath() {
        return "/ugc/live/recomm/honor/list";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
