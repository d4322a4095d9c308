/*
 * Loads the exchange topic list for an owner through ApiListLoader, turning each item into a Topic
 * and keeping the experience info and counts from the same response.
 */
package com.alvevel.reading.achievement.data;

import org.json.JSONObject;

import cn.obvalia.talk.notify.ApiListLoader;
import lombok.SneakyThrows;

/**
 * 获取兑换列表
 *
 */
public class TopicListRequest extends ApiListLoader {
    private long owner;

    public TopicListRequest(long owner) {
        this.owner = owner;
    }

    @Override
    protected Object parseItem(JSONObject jsonTopic) {
        return parseTopic(jsonTopic);
    }

    /**
     * Protected, so a subclass can override it to change how each item becomes a Topic.
     */
    protected Topic parseTopic(JSONObject jsonTopic) {
        Topic topic = new Topic();
        topic.parseJson(jsonTopic);
        return topic;
    }

    private int sellCn;
    private int totalCn;

    @SneakyThrows
    @Override
    protected void fillQueryParams(JSONObject outJsonParam) {
        // @SneakyThrows lets the JSONException that put declares pass through unchecked.
        super.fillQueryParams(outJsonParam);
        outJsonParam.put("owner", owner);
    }

    /**
     * One ExpInfo is reused across queries; its parseJson ignores a null object and keeps total,
     * remain, delta and text when absent, so a response without expinfo or those keys leaves the
     * earlier values.
     */
    private ExpInfo expInfo = new ExpInfo();

    @Override
    protected void handleQuerySuccess(JSONObject data) {
        super.handleQuerySuccess(data);

        JSONObject expJsonInfo = data.optJSONObject("expinfo");
        expInfo.parseJson(expJsonInfo);
        sellCn = data.optInt("sellcn");
        totalCn = data.optInt("totalcn");
    }

    public ExpInfo getExpInfo() {
        return expInfo;
    }

    public int getSellCn() {
        return sellCn;
    }

    public int getTotalCn() {
        return totalCn;
    }

    @Override
    protected String getPath() {
        return "/base/growthsystem/commodity/topic/list";
    }
}
