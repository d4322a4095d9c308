/*
 * Loads the VIP equity page as an ApiListLoader by overriding its hooks. fillParams adds the user
 * id, vtype, channel and version to each request, and createItem turns each list entry into a
 * VipPageInfo. parseInfo and parseExtra copy prices, status, share data and routes into fields
 * that callers read through getters once loading has finished. The channel is fixed at
 * construction, and setVtype changes what the next request asks for.
 */
package com.alvevel.reading.vip.model;

import android.text.TextUtils;

import cn.cydevex.ResourceUtils;
import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.R;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class VipEquityList extends ApiListLoader {
    /**
     * A single instance is reused across loads. Because VipStatus.parse ignores null, a response
     * without "vipinfo" keeps the previous status.
     */
    private final VipStatus vipInfo = new VipStatus();
    private int price;
    /**
     * Defaults to 0 and is sent as "vtype" on every request.
     */
    private int vtype = 0;
    private int channel;
    private int rawPrice;
    private String picUrl;
    private String route;
    private long cnCount;
    private boolean showCurriculum;
    private UserInfo userInfo = new UserInfo();
    private int reducePrice;
    private int showPrice;
    private String upgradeTips;
    private String upgradeBtnText;
    private int yearShowPrice;
    private String couponText;
    private String bubbleRoute;
    private String discountTips;
    private String sendRoute;
    private String shareUrl;
    private String shareTitle;
    private String shareDesc;
    private String shareImage;
    private String rightShareUrl;
    private String rightShareTitle;
    private String rightShareDesc;
    private String rightShareImage;
    private String discountLeftAmount;

    @Override
    protected Object createItem(JSONObject jsonObject) {
        return parseItem(jsonObject);
    }

    public VipEquityList(int channel) {
        this.channel = channel;
    }

    public VipStatus getVipInfo() {
        return vipInfo;
    }

    public int getPrice() {
        return price;
    }

    public int getVtype() {
        return vtype;
    }

    public void setVtype(int vtype) {
        this.vtype = vtype;
    }

    public int getRawPrice() {
        return rawPrice;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public int getReducePrice() {
        return reducePrice;
    }

    public int getShowPrice() {
        return showPrice;
    }

    public int getYearShowPrice() {
        return yearShowPrice;
    }

    @Override
    @SneakyThrows
    protected void fillParams(JSONObject params) {
        super.fillParams(params);
        params.put("uid", AppComponents.getAccountManager().getUid());
        params.put("vtype", vtype);
        params.put("channel", channel);
        params.put("version", 1);
    }

    /**
     * Delegates to getItem, which must keep calling super.getItemAt; calling getItemAt there would
     * recurse without end.
     */
    @Override
    public Object getItemAt(int i) {
        return getItem(i);
    }

    /**
     * Each list entry becomes a VipPageInfo. A null entry yields an empty item, because
     * VipPageInfo.parse ignores null.
     */
    protected VipPageInfo parseItem(JSONObject jsonObject) {
        VipPageInfo item = new VipPageInfo();
        item.parse(jsonObject);
        return item;
    }

    /**
     * Missing int keys become 0 and missing strings "". picurl alone falls back to a URI for the
     * bundled bg_vip_card drawable.
     */
    @Override
    protected void parseInfo(JSONObject jsonObject) {
        vipInfo.parse(jsonObject.optJSONObject("vipinfo"));
        price = jsonObject.optInt("price");
        rawPrice = jsonObject.optInt("rawprice");
        picUrl = jsonObject.optString("picurl", ResourceUtils.toDrawableUri(R.drawable.bg_vip_card));
        reducePrice = jsonObject.optInt("reduceprice");
        showPrice = jsonObject.optInt("showprice");
        couponText = jsonObject.optString("vipcoupontext");
        upgradeTips = jsonObject.optString("vipupgradetips");
        sendRoute = jsonObject.optString("vipsendroute");
        yearShowPrice = jsonObject.optInt("yearvipshowprice");
        upgradeBtnText = jsonObject.optString("vipupgradebttext");
        shareUrl = jsonObject.optString("shareurl");
        shareTitle = jsonObject.optString("sharetitle");
        shareDesc = jsonObject.optString("sharedesc");
        shareImage = jsonObject.optString("shareimage");
        rightShareUrl = jsonObject.optString("rightshareurl");
        rightShareImage = jsonObject.optString("rightshareimage");
        rightShareDesc = jsonObject.optString("rightsharedesc");
        rightShareTitle = jsonObject.optString("rightsharetitle");
    }


    /**
     * super.parseExtra runs first. After that, the user info, curriculum flag, count, routes and
     * discount texts are read from the extra object.
     */
    @Override
    protected void parseExtra(JSONObject jsonObject) {
        super.parseExtra(jsonObject);
        userInfo.fromJson(jsonObject.optJSONObject("userinfo"));
        showCurriculum = jsonObject.optBoolean("isshowcurriculum");
        cnCount = jsonObject.optLong("getcn");
        route = jsonObject.optString("route");
        discountTips = jsonObject.optString("vipdiscounttips");
        bubbleRoute = jsonObject.optString("vipbubbleroute");
        discountLeftAmount = jsonObject.optString("vipdiscountleftamount");
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getRoute() {
        return route;
    }

    public long getCnCount() {
        return cnCount;
    }

    public boolean isShowCurriculum(){
        return showCurriculum;
    }

    public String getUpgradeTips() {
        return upgradeTips;
    }

    public String getUpgradeBtnText() {
        return upgradeBtnText;
    }

    public String getCouponText() {
        return couponText;
    }

    public String getBubbleRoute() {
        return bubbleRoute;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareDesc() {
        return shareDesc;
    }

    public String getShareImage() {
        return shareImage;
    }

    public String getRightShareUrl() {
        return rightShareUrl;
    }

    public String getRightShareTitle() {
        return rightShareTitle;
    }

    public String getRightShareDesc() {
        return rightShareDesc;
    }

    public String getRightShareImage() {
        return rightShareImage;
    }

    public String getDiscountLeftAmount() {
        return discountLeftAmount;
    }

    /**
     * True only when all four right-share fields are non-empty; one blank field turns the right
     * share off.
     */
    public boolean hasRightShare() {
        return !TextUtils.isEmpty(rightShareDesc) &&
                !TextUtils.isEmpty(rightShareImage) &&
                !TextUtils.isEmpty(rightShareTitle) &&
                !TextUtils.isEmpty(rightShareUrl);
    }

    /**
     * The same all-four rule as hasRightShare, applied to the main share fields.
     */
    public boolean hasShare() {
        return !TextUtils.isEmpty(shareDesc) &&
                !TextUtils.isEmpty(shareImage) &&
                !TextUtils.isEmpty(shareTitle) &&
                !TextUtils.isEmpty(shareUrl);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * The cast assumes every stored item came from createItem, which only creates VipPageInfo
     * objects.
     */
    public VipPageInfo getItem(int position) {
        return  (VipPageInfo) super.getItemAt(position);
    }

    public String getSendRoute() {
        return sendRoute;
    }

    public String getDiscountTips() {
        return discountTips;
    }

    public boolean hasItems() {
        return getCount() > 0;
    }

    @Override
    protected String getPath() {
        return "/base/growthsystem/user/vip/equity/get";
    }
}
