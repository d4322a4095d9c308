/*
 * Loads the advert list for one location through ApiListLoader, adding the location to each query
 * and turning each list item into an AdvertItem.
 */
package com.alvevel.reading.advert;

import cn.obvalia.talk.notify.ApiListLoader;

import org.json.JSONObject;

public class AdvertListRequest extends ApiListLoader {
    private int location;

    @Override
    protected Object parseListItem(JSONObject jsonObject) {
        return parseItem(jsonObject);
    }

    public AdvertListRequest(int location) {
        this.location = location;
    }

    @Override
    protected void fillQueryParams(JSONObject jsonObject) {
        super.fillQueryParams(jsonObject);
        try {
            // put declares JSONException; rethrow lets it escape unchecked without a throws
            // clause.
            jsonObject.put("location", location);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    protected AdvertItem parseItem(JSONObject jsonObject) {
        AdvertItem item = new AdvertItem();
        item.parse(jsonObject);
        return item;
    }

    @Override
    protected String getPath() {
        return "/base/configuration/location/advert/list";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The erased cast passes the throwable on unchanged; the return type only lets callers
        // write throw rethrow(...).
        throw (T) throwable;
    }
}
