/*
 * Tells the server that a one-to-one chat was opened, sending the peer's id as touid.
 */
package cn.obvalia.talk.ui.utils.api;

import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatType;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleChatApi {

  public static void openSingleChat(ChatItem chatItem) {
    // Any chat type other than kSingleChat returns without sending a request.
    if (chatItem.getChatType() != ChatType.kSingleChat) return;

    JSONObject data = new JSONObject();
    try {
      data.put("touid", chatItem.getId());
    } catch (JSONException e) {

    }
    // With a null listener the request's outcome is not observed.
    ApiHelper.sendRequest("/im/opensinglechat", data, null);
  }

}
