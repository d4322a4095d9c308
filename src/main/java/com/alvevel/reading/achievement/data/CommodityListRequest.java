/*
 * Loads a user's commodities for one topic through ApiListLoader, adding owner and topic id to the
 * query. handleQueryResult records bought ids, per-id types, experience info, piece data and
 * counts from the reply. parseItem builds each Commodity and overlays bought state and type from
 * those records. An item parsed before handleQueryResult has run therefore gets bought false and
 * type 0.
 */
package com.alvevel.reading.achievement.data;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.obvalia.talk.notify.ApiListLoader;

public class CommodityListRequest extends ApiListLoader {
    /**
     * Ids are only ever added, so across replies an item once marked bought stays marked.
     */
    private final HashSet<Long> boughtIds = new HashSet<>();
    private final android.support.v4.util.LongSparseArray<Integer> commodityTypes = new android.support.v4.util.LongSparseArray<>();
    /**
     * Cache supplied by the caller; each non-null entry of a reply's pieces array is handed to it.
     */
    private final CommodityBitmapCache pieces;
    private final ExpInfo expInfo = new ExpInfo();
    private final long ownerUid;
    private final long topicId;
    private String tips;
    private int sellCount;
    private int totalCount;

    @Override
    protected Object parseListItem(JSONObject jsonObject) {
        return parseItem(jsonObject);
    }

    public CommodityListRequest(long ownerUid, long topicId, CommodityBitmapCache pieces) {
        this.ownerUid = ownerUid;
        this.topicId = topicId;
        this.pieces = pieces;
    }

    @Override
    protected void fillQueryParams(JSONObject jsonObject) {
        super.fillQueryParams(jsonObject);
        try {
            jsonObject.putOpt("owner", ownerUid);
            jsonObject.putOpt("topicid", topicId);
        } catch (Throwable throwable) {
            // putOpt declares JSONException; rethrow lets it escape unchecked without a throws
            // clause here.
            throw rethrow(throwable);
        }
    }

    @Override
    protected void handleQueryResult(JSONObject jsonObject) {
        super.handleQueryResult(jsonObject);
        JSONArray array = jsonObject.optJSONArray("sells");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; ++i) {
                JSONObject result = array.optJSONObject(i);
                if (result != null) {
                    long commodityId = result.optLong("commodityid");
                    boughtIds.add(commodityId);
                }
            }
        }

        JSONObject jsonObjectExpInfo = jsonObject.optJSONObject("expinfo");
        expInfo.parseJson(jsonObjectExpInfo);

        JSONArray jsonArray = jsonObject.optJSONArray("pieces");
        if (jsonArray != null) {
            int len = jsonArray.length();
            for (int i = 0; i < len; ++i) {
                JSONObject jsonObjectPic = jsonArray.optJSONObject(i);
                if (jsonObjectPic != null) {
                    pieces.updatePieces(jsonObjectPic);
                }
            }
        }

        JSONArray jsonType = jsonObject.optJSONArray("commoditytype");
        if (jsonType != null) {
            for (int i = 0; i < jsonType.length(); ++i) {
                JSONObject type = jsonType.optJSONObject(i);
                // Each entry must be a JSON object, or optLong on null throws; a later entry for
                // the same id replaces an earlier one.
                commodityTypes.put(type.optLong("commodityid"), type.optInt("commoditytype"));
            }
        }

        // Overwritten on each reply; a missing key gives 0 or an empty string.
        sellCount = jsonObject.optInt("sellcn");
        totalCount = jsonObject.optInt("totalcn");
        tips = jsonObject.optString("commodityshowtips");
    }

    public String getTips() {
        return tips;
    }

    protected Commodity parseItem(JSONObject jsonObject) {
        Commodity commodity = new Commodity();
        commodity.parse(jsonObject);
        commodity.setBought(boughtIds.contains(commodity.getCommodityId()));
        // Replaces the type parsed from the item itself; an id with no entry gets 0, which is
        // neither normal nor special.
        commodity.setType(commodityTypes.get(commodity.getCommodityId(), 0));
        return commodity;
    }

    @Override
    protected String getPath() {
        return "/base/growthsystem/commodity/list";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast is erased, so the original throwable escapes unchanged; the RuntimeException
        // return type lets callers write throw rethrow(...).
        throw (T) throwable;
    }
}
