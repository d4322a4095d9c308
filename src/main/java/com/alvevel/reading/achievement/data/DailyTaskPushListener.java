/*
 * Listens for push messages and, for type 10000 only, sets needShowDailyTask and posts a
 * NeedShowDailyTask EnumValue on the default EventBus; it ignores every other type.
 */
package com.alvevel.reading.achievement.data;

import org.json.JSONObject;

import cn.cydevex.EnumValue;
import cn.weldalor.push.message.PushMessageHandler;

/**
 * 接收每日任务推送的类。
 */
public class DailyTaskPushListener implements PushMessageHandler.MessageListener {
    public enum DailyTaskEvent {
        NeedShowDailyTask
    }

    private boolean needShowDailyTask = false;

    @Override
    public void onMessage(int type, JSONObject subMessage) {
        if (type == 10000) {
            // 如果收到每日任务页面的推送消息，标记为true
            needShowDailyTask = true;

            de.greenrobot.event.EventBus.getDefault().post((new EnumValue(DailyTaskEvent.NeedShowDailyTask)));
        }
    }
}
