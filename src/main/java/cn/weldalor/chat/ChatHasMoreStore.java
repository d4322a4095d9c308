/*
 * Keeps, for each chat id, a flag saying whether the server still holds older messages for that
 * chat, and stores these flags as a JSON array in a file for each account. The constructor reads
 * the file into an in-memory map. getState returns the stored entry, or creates one with the flag
 * set to true and writes the whole map back at once. save rewrites the file from every entry in
 * the map. Callers change a flag through setHasMore on the returned object and must call save
 * themselves to persist it.
 */
package cn.weldalor.chat;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.util.PathManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHasMoreStore {

	/**
	 * Created lazily by getInstance; the constructor is public too, so other instances can exist,
	 * and each one loads the file separately.
	 */
	private static ChatHasMoreStore instance;

	public static class HasMoreState implements Serializable {
		private long chatId;
		private boolean hasMore;

		public HasMoreState(long chatId, boolean hasMore) {
			this.chatId = chatId;
			this.hasMore = hasMore;
		}

		public HasMoreState() {
		}

		/**
		 * Missing keys fall back to 0 and false through optLong and optBoolean, so a malformed
		 * entry becomes chat 0 with no more history.
		 */
		public HasMoreState loadFromJson(JSONObject hasMoreObj) {
			this.chatId = hasMoreObj.optLong("chat_id");
			this.hasMore = hasMoreObj.optBoolean("has_more");
			return this;
		}

		public JSONObject toJson() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("chat_id", chatId);
				obj.put("has_more", hasMore);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return obj;
		}

		public long getChatId() {
			return chatId;
		}

		public boolean isHasMore() {
			return hasMore;
		}

		public void setHasMore(boolean hasMore) {
			this.hasMore = hasMore;
		}
	}

	public ChatHasMoreStore() {
		load();
	}

	public static ChatHasMoreStore getInstance() {
		if (instance == null) {
			instance = new ChatHasMoreStore();
		}
		return instance;
	}

	private String getFilePath() {
		// The path is the app storage directory followed by the current account's uid, so each
		// account has its own file; it is rebuilt on every load and save.
		return PathManager.getInstance().getAppSDPath() + AccountManagerImpl.getCurrent().getUid() + "_chat_server_has_more.dat";
	}

	private HashMap<Long, HasMoreState> states = new HashMap<>();

	private void load() {
		JSONArray array = cn.cydevex.util.file.StreamFiles.read(new File(getFilePath()), "");
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				HasMoreState state = new HasMoreState().loadFromJson(array.optJSONObject(i));
				// When the file holds the same chat id more than once, the first entry read wins.
				if (!states.containsKey(state.getChatId())) {
					states.put(state.getChatId(), state);
				}
			}
		}
	}

	public void save() {
		JSONArray array = new JSONArray();
		for (HasMoreState state : states.values()) {
			array.put(state.toJson());
		}

		cn.cydevex.util.file.StreamFiles.write(array, new File(getFilePath()), "");
	}

	public HasMoreState getState(long chatId) {
		if (states.containsKey(chatId)) {
			return  states.get(chatId);
		}

		// Unknown chats start as true, so older messages are assumed to exist until the flag is
		// cleared.
		HasMoreState result = new HasMoreState(chatId, true);
		states.put(chatId, result);

		// 持久化
		save();

		return result;
	}
}
