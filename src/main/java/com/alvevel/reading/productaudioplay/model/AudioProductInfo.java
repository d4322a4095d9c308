/*
 * Serializable holder for a product id, audio id, product type and URL, read from a JSON object by
 * parseJson and then exposed only through getters.
 */
package com.alvevel.reading.productaudioplay.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AudioProductInfo implements Serializable {
    private long productId;
    private long audioId;
    private int productType;
    private String url;

    public long getAudioId() {
        return audioId;
    }

    public long getProductId() {
        return productId;
    }

    public int getProductType() {
        return productType;
    }

    public String getUrl() {
        return url;
    }


    /**
     * Missing keys fall back to org.json defaults: zero for the ids and the type, and an empty
     * string for the URL.
     */
    public void parseJson(JSONObject jsonObject) {
        audioId = jsonObject.optLong("audioid");
        productId = jsonObject.optLong("productid");
        productType = jsonObject.optInt("producttype");
        url = jsonObject.optString("url");

    }
}
