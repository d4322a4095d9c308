/*
 * Sending side of a one-to-one chat: builds the POST body for a message and creates a task for the
 * "/im/sinchat" endpoint, with the caller's listener receiving the result.
 */
package cn.weldalor.chat;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.weldalor.net.TaskFactory;

public class SingleChatMessage extends ChatSession {

    public SingleChatMessage(Context context, long peerId) {
        super(context, peerId, ChatType.kSingleChat);
    }

    @Override
    protected HttpTask createTask(ChatMessage message, HttpTask.OnTaskFinishListener listener) {
        JSONObject postData = new JSONObject();
        try {
            // The message's chat id is the receiving user's id here.
            postData.put("touser", message.getChatId());
            postData.put("localid", message.getLocalId());
            postData.put("mtype", message.getMessageType().getValue());
            postData.put("content", message.getContent());
            // "scene" carries the message's sequence field.
            postData.put("scene", message.sequence);
        } catch (JSONException e) {
            // The exception is only logged; the task is still created with the fields put so far.
            e.printStackTrace();
        }

        return TaskFactory.getInstance().createTask(
                "/im/sinchat", postData, listener);
    }
}
