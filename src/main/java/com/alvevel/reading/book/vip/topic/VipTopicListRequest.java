/*
 * Loads the list of VIP topics as TopicInfo items. From each successful response it also keeps the
 * pay-VIP tip, the show-guide flag, an advert location, a friends reminder text and a free-VIP
 * GuideCard for the list screen to read.
 */
package com.alvevel.reading.book.vip.topic;

import android.text.TextUtils;

import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.util.guidecard.GuideCard;

import org.json.JSONObject;

public class VipTopicListRequest extends ApiListLoader {
    private String payVipTips;
    private boolean showGuide;
    private int location;
    private String friendsRemind;
    /**
     * The same object is parsed again on every successful query rather than replaced, so
     * getFreeVipGuide always returns this one instance.
     */
    private GuideCard freeVipGuide = new GuideCard();

    @Override
    protected String getPath() {
        return "/ugc/picturebook/vip/topic/list";
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseTopicInfo(jsonObject);
    }

    protected TopicInfo parseTopicInfo(JSONObject jsonObject) {
        TopicInfo topicInfo = new TopicInfo();
        topicInfo.parse(jsonObject);
        return topicInfo;
    }

    @Override
    protected void fillQueryBody(JSONObject json) {
        try {
            super.fillQueryBody(json);
            json.put("version", 1);
        } catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }

    @Override
    protected void handleQuerySuccResult(JSONObject jsonObject) {
        // Base handling runs before the extra keys are read; "isshowguide" falls back to false
        // when the key is absent.
        super.handleQuerySuccResult(jsonObject);
        payVipTips = jsonObject.optString("payviptips");
        showGuide = jsonObject.optBoolean("isshowguide", false);
        location = jsonObject.optInt("location");
        freeVipGuide.parse(jsonObject.optJSONObject("freevipguideinfo"));
        friendsRemind = jsonObject.optString("vipfriendsremind");
    }

    @Override
    public int itemCount() {
        // Reports one more than the base count, so 5 loaded topics give an item count of 6.
        return super.itemCount() + 1;
    }

    public boolean hasVipTips() {
        return !TextUtils.isEmpty(payVipTips);
    }

    public String getVipTips() {
        return payVipTips;
    }

    public boolean isShowGuide() {
        return showGuide;
    }

    public int getLocation() {
        return location;
    }

    public GuideCard getFreeVipGuide() {
        return freeVipGuide;
    }

    public String getFriendsRemind() {
        return friendsRemind;
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
