/*
 * Sending side of a group chat: builds the POST body for a message and creates a task for the
 * "/im/group/chat" endpoint. The three-argument constructor lets a caller choose another ChatType
 * while keeping the same request.
 */
package cn.weldalor.group;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.ChatType;
import cn.weldalor.net.TaskFactory;

public class GroupChatMessage extends ChatSession {

    public GroupChatMessage(Context context, long chatId) {
        this(context, chatId, ChatType.kGroupChat);
    }

    public GroupChatMessage(Context context, long chatId, ChatType chatType) {
        super(context, chatId, chatType);
    }

    @Override
    protected HttpTask createTask(ChatMessage message, HttpTask.OnTaskFinishListener listener) {
        JSONObject postData = new JSONObject();
        try {
            // The message's chat id is sent as the group's dialog id.
            postData.put("dialogid", message.getChatId());
            postData.put("localid", message.getLocalId());
            postData.put("mtype", message.getMessageType().getValue());
            postData.put("content", message.getContent());
            postData.put("scene", message.sequence);

            // Profiles of the message's peers, if any, are sent as an array of their JSON.
            // LongSparseArray keeps keys sorted, so the array is in ascending id order; with no
            // peers the field is left out.
            android.support.v4.util.LongSparseArray<UserInfo> infos = message.getPeerInfos();
            if (infos.size() > 0) {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < infos.size(); ++i) {
                    arr.put(infos.valueAt(i).toJson());
                }

                postData.put("", arr);
            }
        } catch (JSONException e) {
            // The exception is only logged; the task is still created with the fields put so far.
            e.printStackTrace();
        }

        return TaskFactory.getInstance().createTask(
                "/im/group/chat", postData, listener);
    }
}
