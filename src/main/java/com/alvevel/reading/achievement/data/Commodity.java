/*
 * Holds one shop commodity parsed from a server JSON object. Setters let a caller overlay values
 * taken from other parts of a reply, as CommodityListRequest does for bought state and type.
 */
package com.alvevel.reading.achievement.data;

import java.io.Serializable;

import org.json.JSONObject;

public class Commodity implements Serializable {
    private long commodityId;
    private long topicId;
    private int price;
    private int rawPrice;
    private int delta;
    private String name;
    private String description;
    private String pictureOn;
    private String pictureOff;
    private long sellCount;
    private boolean bought;
    private int direction;
    private String route;
    private String keyAr;
    private boolean isOpenAr;
    private String routeText;
    /**
     * 0 until set; parse overwrites it from commoditytype and setType can overwrite it again. 1
     * counts as normal and 2 as special; any other value is neither.
     */
    private int commodityType = 0;
    /**
     * Only setPieceFlags writes this and parse never reads it, so a freshly parsed commodity
     * reports 0.
     */
    private int exchangeCount;

    public long getCommodityId() {
        return commodityId;
    }

    public long getId() {
        return commodityId;
    }

    /** The price now asked, in shells; below the origin price when the item is discounted. */
    public int getPrice() {
        return price;
    }

    public int getOriginPrice() {
        return rawPrice;
    }

    public int getDelta() {
        return delta;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPictureOn() {
        return pictureOn;
    }

    public String getPictureOff() {
        return pictureOff;
    }

    /** The coloured picture, shown once bought. */
    public String getImageUrl() {
        return pictureOn;
    }

    /** The grey picture, shown while no piece is collected. */
    public String getPreviewImageUrl() {
        return pictureOff;
    }

    public long getSellCount() {
        return sellCount;
    }

    public boolean isBought() {
        return bought;
    }

    public int getDirection() {
        return direction;
    }

    public String getRoute() {
        return route;
    }

    public boolean isSpecialType() {
        return commodityType == 2;
    }

    public boolean isNormalType() {
        return commodityType == 1;
    }

    /** Special-type items are sold at a discount (CommodityAdapter's discount badge). */
    public boolean isDiscount() {
        return isSpecialType();
    }

    /** Normal-type items are not sold for shells (CommodityAdapter's unsaleable badge); their route tells how to get them. */
    public boolean isUnsaleable() {
        return isNormalType();
    }

    public long getTopicId() {
        return topicId;
    }

    /** The text that goes with the route: how to get an item that cannot be bought. */
    public String getUnsaleableTip() {
        return routeText;
    }

    public int getPieceFlags() {
        return exchangeCount;
    }

    public void setSellCount(long sellCount) {
        this.sellCount = sellCount;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }

    public void setType(int type) {
        this.commodityType = type;
    }

    public void setPieceFlags(int pieceFlags) {
        this.exchangeCount = pieceFlags;
    }

    /**
     * The argument must be non-null. Missing keys give 0, false or an empty string through the opt
     * calls. Pictures use the tiny variant and stay null when their object is absent. bought and
     * exchangeCount are not read and keep their current values.
     */
    public void parse(JSONObject jsonObject) {
        commodityId = jsonObject.optLong("commodityid");
        topicId = jsonObject.optLong("topicid");
        price = jsonObject.optInt("price");
        // CommodityListRequest later replaces this with its own per-id type list, defaulting to 0.
        commodityType = jsonObject.optInt("commoditytype");
        rawPrice = jsonObject.optInt("rawprice");
        delta = jsonObject.optInt("delta");
        name = jsonObject.optString("name");
        description = jsonObject.optString("description");
        JSONObject on = jsonObject.optJSONObject("pictureon");
        if (on != null) {
            pictureOn = on.optString("tiny");
        }
        JSONObject off = jsonObject.optJSONObject("pictureoff");
        if (off != null) {
            pictureOff = off.optString("tiny");
        }
        sellCount = jsonObject.optLong("sellcount");
        direction = jsonObject.optInt("direction");
        route = jsonObject.optString("route");
        keyAr = jsonObject.optString("keyar");
        isOpenAr = jsonObject.optBoolean("isopenar");
        routeText = jsonObject.optString("routetext");
    }
}
