/*
 * Fetches message history from the server page by page and hands the collected messages to a
 * callback in one batch. loadMore starts a request unless one is running; if one is, it records
 * that one more round is wanted. Each response is parsed into the shared list, and further pages
 * are chained while the server reports more. onRequestFinished then delivers the reversed list,
 * clears it and starts a queued round if there is one. Group and user info in responses are merged
 * into their managers along the way, and cancel drops the running task and the callback.
 */
package cn.weldalor.chat;

import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.Logger;
import cn.weldalor.group.GroupManager;
import cn.weldalor.net.TaskFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryLoader {
	public interface HistoryCallback {
		void onMessagesLoaded(long maxMsgId, Collection<ChatMessage> messages, long maxRecordMsgId);
	}

	private ArrayList<ChatMessage> messages = new ArrayList<>();
	/**
	 * Highest msgid seen across all pages; it is never reset, so it carries over into later
	 * rounds.
	 */
	private long maxMsgId;
	private HttpTask pendingTask;
	/**
	 * Set when loadMore is called while a request runs; at most one extra round is queued, however
	 * many calls arrive.
	 */
	private boolean waitingRequest;
	private HistoryCallback callback;


	public HistoryLoader(HistoryCallback callback) {
		this.callback = callback;
	}

	public void loadMore() {
		Logger.info("mIsWaitingRequest: "+waitingRequest);
		// No request is made unless an account is logged in.
		if (AccountManagerImpl.getCurrent().getUid() <= 0) {
			return;
		}

		if (waitingRequest) {
			return;
		}

		if (pendingTask != null) {
			waitingRequest = true;
			return;
		}

		requestHistory(0, 0);
	}

	private void requestHistory(long beenGet, long emsgid) {
		JSONObject args = new JSONObject();
		try {
			args.put("max_msgid", ChatManager.getInstance().getMaxMessageId());
			args.put("", beenGet);
			args.put("emsgid", emsgid);
			// Sends how many messages this round has collected so far.
			args.put("beenget", messages.size());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		pendingTask = TaskFactory.getInstance().createTask(
				"", args, new HttpTask.OnTaskFinishListener() {

					@Override
					public void onTaskFinish(HttpTask task) {
						// Cleared before handling so a chained requestHistory can store its new
						// task.
						pendingTask = null;
						handleResponse(task.response);
					}
				});
	}

	private void handleResponse(NetworkClient.HttpResponse rsp) {
		if (rsp.success) {
			JSONObject msgObj = rsp.data.optJSONObject("");
			if (msgObj != null) {
				JSONArray msgArray = msgObj.optJSONArray("");
				if (msgArray != null) {
					parseMessages(msgArray);
				}
				// While the more flag is set, the next page is requested with this page's cursor
				// values, and only the last page ends the round.
				if (msgObj.optBoolean("more")) {
					requestHistory(msgObj.optLong(""), msgObj.optLong("emsgid"));
				} else {
					onRequestFinished(true, msgObj.optLong("max_record_msgid"));
				}
			}

			JSONObject dataObj = rsp.data.optJSONObject("");
			if (dataObj != null) {
				JSONArray groupArray = dataObj.optJSONArray("groups");
				if (groupArray != null) {
					for (int i = 0; i < groupArray.length(); ++i) {
						JSONObject groupObj = groupArray.optJSONObject(i);
						if (groupObj != null) {
							GroupManager.getInstance().updateGroup(groupObj);
						}
					}
				}

				JSONArray userArray = dataObj.optJSONArray("users");
				if (userArray != null) {
					for (int i = 0; i < userArray.length(); ++i) {
						JSONObject userObj = userArray.optJSONObject(i);
						if (userObj != null) {
							UserInfo info = new UserInfo().fromJson(userObj);
							MemberInfoManager.getInstance().mergeMember(info, true);
						}
					}
				}
			}
		} else {
			// A failed response ends the round without a callback, but it still clears the
			// collected messages and runs any queued round.
			onRequestFinished(false, 0);
		}
	}

	private void onRequestFinished(boolean succ, long maxRecordMsgId) {
		Logger.info("succ: "+succ+", mIsWaitingRequest: " + waitingRequest);
		// Example: a round that got no messages and has never seen a msgid skips the callback, but
		// once a msgid above 0 has been seen, the callback fires even with an empty list.
		if (succ && (maxMsgId > 0 || !messages.isEmpty())) {
			ArrayList<ChatMessage> msgs = new ArrayList<>(messages);
			// Reversed, so the callback receives the messages in the opposite order to how they
			// arrived.
			Collections.reverse(msgs);

			if (callback != null) {
				callback.onMessagesLoaded(maxMsgId, msgs, maxRecordMsgId);
			}
		}

		messages.clear();

		if (waitingRequest) {
			waitingRequest = false;
			requestHistory(0, 0);
		}
	}

	private void parseMessages(JSONArray msgArray) {
		for (int i = 0; i < msgArray.length(); ++i) {
			JSONObject obj = msgArray.optJSONObject(i);
			if (obj != null) {
				// The max includes every object, even those that parse rejects.
				maxMsgId = Math.max(maxMsgId, obj.optLong("msgid"));
				ChatMessage message = ChatMessage.parse(obj);
				if (message != null) {
					messages.add(message);
				}
			}
		}
	}

	public void cancel() {
		if (pendingTask != null) {
			pendingTask.cancel();
			pendingTask = null;
		}

		// With the callback gone, a response that still arrives delivers nothing to the old
		// caller.
		this.callback = null;
	}
}
