/*
 * Models one chat message and moves it between three forms: the JSON object, the in-memory fields,
 * and a database row in the table chosen by its chat type. The create factories build an outgoing
 * message from a session. sendMessage then marks it as sent, stamps it with the current time, a
 * new local id and the sending status, inserts it into the database and hands it to ChatManager.
 * Incoming messages go through parse, which accepts only certain chat types, and then
 * loadFromJson, which derives sender, chat id and status from several alternative keys. save
 * inserts once to get rowId and replaces that row afterwards, so rowId must be kept for updates to
 * land in place.
 */
package cn.weldalor.chat;

import android.content.Context;
import android.text.TextUtils;

import cn.cydevex.EnumValue;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.Logger;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.weldalor.audio.AudioInfo;
import cn.weldalor.database.MessageDao;
import cn.weldalor.image.ImageMessage;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements ChatTarget, Serializable {

	public enum MessageStatus {
		kNormal,
		kSending,
		kSendFail
	}

	public int sequence;
	/*
	 * database _id
	 */
	private long rowId;

	/**
	 * Final, so a message's chat type, and with it its table, never changes; copyFrom keeps the
	 * target's own type, which is how a message can be copied into a notice-typed message.
	 */
	private final ChatType chatType;
	/*
	 * for group chat, chat id is group's id
	 * for single chat, chat id is the peer's id
	 */
	private long chatId;

	/**
	 * Stored as the raw int; getMessageType maps it through MessageType.fromValue, so unrecognised
	 * values read as kUnknown while toJson still writes the raw value.
	 */
	private int messageType;

	/**
	 * Zero means the server has not confirmed the message; loadFromJson marks such messages as
	 * failed, and updateSendResult sets the real id.
	 */
	private long serverMsgId;
	private long peerId;// send from peer(me to others or others to me)

	/**
	 * True when the current account is the sender.
	 */
	private boolean sent;
	private long createTime;
	private long localId;

	private boolean uploaded;
	private boolean signGroup;
	private String content;
	private String unsupportedContent;
	/**
	 * Changed through setStatus, which posts an event when the value really changes; loadFromJson
	 * sets it directly.
	 */
	private MessageStatus status = MessageStatus.kNormal;
	/**
	 * Keyed by user id; loadFromJson keeps the first entry for each id, and checkAtMe scans it to
	 * decide whether the message mentions the current user.
	 */
	private android.support.v4.util.LongSparseArray<UserInfo> peerInfos;
	private String alert;
	private String route;
	private String sound;
	private boolean atMe;

	private String extra;

	private boolean readVoice = false;

	private boolean inNotes = false;

	public ChatMessage(ChatSession chatSession) {
		this.chatType = chatSession.getChatType();
		this.chatId = chatSession.getChatId();
		// In a single chat the peer is the other side, so peerId mirrors the chat id.
		if (ChatType.kSingleChat == chatType) {
			this.peerId = chatId;
		}
	}

	public ChatMessage(ChatType chatType, int msgType) {
		this.chatType = chatType;
		this.messageType = msgType;
		this.readVoice = false;
	}

	public ChatMessage(ChatType chatType) {
		this.chatType = chatType;
		this.readVoice = false;
	}

	public ChatMessage(ChatType chatType, long rowId) {
		this.chatType = chatType;
		this.rowId = rowId;
	}

	/**
	 * Returns null for every other chat type, including kUnknown for unrecognised ctype values, so
	 * callers must check the result.
	 */
	public static ChatMessage parse(JSONObject jsonObject) {
		ChatType chatType = ChatType.fromValue(jsonObject.optInt("ctype"));
		switch (chatType) {
			case kGroupChat:
			case kSingleChat:
			case kGroupControl:
			case kDependablePushMessage:
            case kDirectBroadcastGroup:
            case kClassRoomGroup:
                return new ChatMessage(chatType).loadFromJson(jsonObject);
            default:
                Logger.warn("parse ChatMessage failed, object: " + jsonObject.toString());
                return null;
		}
	}

	public static ChatMessage createTextMessage(Context context,
												android.support.v4.util.LongSparseArray<UserInfo> peerInfos,
												ChatSession chatSession, String text) {
		ChatMessage result = new ChatMessage(chatSession);
		result.messageType = MessageType.kText.getValue();
		result.content = text;

		if (peerInfos != null) {
			// The map is cloned, so later puts or removes on the caller's map do not change this
			// message's peers.
			result.setPeerInfos(peerInfos.clone());
		}

		sendMessage(context, result);

		return result;
	}

	public static ChatMessage createMessage(Context context, MessageType msgType,
										 ChatSession chatSession, String content) {
		ChatMessage result = new ChatMessage(chatSession);
		result.messageType = msgType.getValue();
		result.content = content;

		sendMessage(context, result);

		return result;
	}

	public static ChatMessage createPictureMessage(Context context, ChatSession chatSession, String url) {
		ChatMessage result = new ChatMessage(chatSession);
		result.messageType = MessageType.kPicture.getValue();
		result.content = url;

		sendMessage(context, result);

		return result;
	}

	public static ChatMessage createFilePictureMessage(Context context,
													   ChatSession chatSession,
													   String originImagePath,
													   String tinyImagePath) {
		ChatMessage result = new ChatMessage(chatSession);
		result.messageType = MessageType.kPicture.getValue();
		// Picture content here is the JSON text built by ImageMessage from both paths, not a plain
		// URL as in createPictureMessage.
		result.content = new ImageMessage(originImagePath, tinyImagePath).toJson().toString();

		sendMessage(context, result);

		return result;
	}

	public static ChatMessage createVoiceMessage(Context context, ChatSession chatSession,
												 String localFilePath, int duration) {
		ChatMessage result = new ChatMessage(chatSession);
		result.messageType = MessageType.kVoice.getValue();
		result.content = new AudioInfo(localFilePath, duration).toJson().toString();
		// The sender's own voice message starts as read; received messages default to false unless
		// read_voice is stored.
		result.markVoiceRead();

		sendMessage(context, result);

		return result;
	}

	/**
	 * save runs before addMessage, so the message already has a rowId when ChatManager receives
	 * it, as long as its chat type has a table; setStatus also posts a status event.
	 */
	private static void sendMessage(Context context, ChatMessage result) {
		result.sent = true;
		result.createTime = System.currentTimeMillis();
		result.localId = LocalIdGenerator.getInstance().nextId();
		result.setStatus(MessageStatus.kSending);
		result.save(context);
		ChatManager.getInstance().addMessage(result);
	}

	/**
	 * Copies every field except the final chatType; peerInfos is shared rather than duplicated, so
	 * changes to one message's map show in the other.
	 */
	public ChatMessage copyFrom(ChatMessage message) {
		this.sequence = message.sequence;
		this.rowId = message.rowId;
		this.chatId = message.chatId;
		this.messageType = message.messageType;
		this.serverMsgId = message.serverMsgId;
		this.peerId = message.peerId;
		this.sent = message.sent;
		this.createTime = message.createTime;
		this.localId = message.localId;
		this.uploaded = message.uploaded;
		this.signGroup = message.signGroup;
		this.content = message.content;
		this.unsupportedContent = message.unsupportedContent;
		this.status = message.status;
		this.peerInfos = message.peerInfos;
		this.alert = message.alert;
		this.route = message.route;
		this.sound = message.sound;
		this.atMe = message.atMe;
		this.extra = message.extra;
		this.readVoice = message.readVoice;
		this.inNotes = message.inNotes;

		return this;
	}

	public ChatMessage loadFromJson(JSONObject jsonObject) {
		// Every field is read with opt getters, so absent keys give 0, false or an empty string
		// instead of throwing.
		this.messageType = jsonObject.optInt("mtype");
		this.serverMsgId = jsonObject.optLong("msgid");
		if (jsonObject.has("")) {
			this.createTime = jsonObject.optLong("") * 1000;
		} else {
			this.createTime = jsonObject.optLong("ct_mills");
		}
		this.alert = jsonObject.optString("alert");

		this.route = jsonObject.optString("route");
		this.sound = jsonObject.optString("sound");
		this.localId = jsonObject.optLong("localid");
		this.content = jsonObject.optString("content");
		this.unsupportedContent = jsonObject.optString("unsup");
		this.uploaded = jsonObject.optBoolean("uploaded");
		this.signGroup = jsonObject.optBoolean("sign_group", false);

		if (jsonObject.has("")) {
			JSONArray peersJson = jsonObject.optJSONArray("");
			if (peersJson != null) {
				for (int i = 0; i < peersJson.length(); ++i) {
					UserInfo account = new UserInfo().fromJson(peersJson.optJSONObject(i));
					if (peerInfos == null) {
						peerInfos = new android.support.v4.util.LongSparseArray<>();
					}
					if (peerInfos.indexOfKey(account.getId()) < 0) {
						peerInfos.put(account.getId(), account);
					}
				}
			}
		}

		// When peer_info is present, that user is merged into MemberInfoManager and its id taken
		// as peerId, but a peer_id or peerid key read next overrides it.
		JSONObject peerObj = jsonObject.optJSONObject("peer_info");
		if (peerObj != null) {
			UserInfo account = new UserInfo().fromJson(peerObj);
			MemberInfoManager.getInstance().mergeMember(account, true);
			this.peerId = account.getId();
		}

		if (jsonObject.has("peer_id")) {
			this.peerId = jsonObject.optLong("peer_id");
		} else if (jsonObject.has("peerid")) {
			this.peerId = jsonObject.optLong("peerid");
		}

		this.readVoice = jsonObject.optBoolean("read_voice", false);

		// Without an explicit send flag, the message counts as sent when its uid equals the
		// current account's uid.
		if (jsonObject.has("send")) {
			this.sent = jsonObject.optBoolean("send");
		} else {
			this.sent = jsonObject.optLong("uid") == AccountManagerImpl.getCurrent().getUid();
		}

		// Example: a single-chat message with chat_id 42 ends with peerId 42 whatever earlier keys
		// said; a group message takes peerId from peer_id, which is 0 when absent.
		if (jsonObject.has("chat_id")) {
			this.chatId = jsonObject.optLong("chat_id");
			if (this.chatType == ChatType.kSingleChat) {
				this.peerId = this.chatId;
			} else if (this.chatType == ChatType.kGroupChat) {
				this.peerId = jsonObject.optLong("peer_id");
			}
		} else {
			// Without chat_id, a single chat uses the peer as chat id; other types take dialogid,
			// and then the matching notice types are moved to fixed negative session ids.
			if (this.chatType == ChatType.kSingleChat) {
				this.chatId = this.peerId;
			} else {
				this.chatId = jsonObject.optLong("dialogid");
				// notice messages go to fixed session ids
				if (MessageType.fromValue(messageType) == MessageType.kFollowedPodcastMessage) {
					this.chatId = -10001L;
				} else if (CommentMessageManager.getInstance().isNoticeAccepted(MessageType.fromValue(messageType))) {
					this.chatId = -10002L;
				}
			}
		}

		// No event is posted for this status change because the field is set directly.
		if (0 == this.serverMsgId) {
			this.status = MessageStatus.kSendFail;
		}

		this.inNotes = jsonObject.optBoolean("in_notes", false);

		return this;
	}

	/**
	 * createTime is written under ct_mills in milliseconds, which loadFromJson reads back when the
	 * other time key is absent; status, alert, route, sound, localId, atMe and extra are not
	 * written.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("mtype", messageType);
		json.put("msgid", serverMsgId);
		json.put("ct_mills", createTime);
		json.put("content", content);
		json.put("unsup", unsupportedContent);
		json.put("send", sent);
		json.put("chat_id", chatId);
		json.put("peer_id", peerId);
		json.put("read_voice", readVoice);
		json.put("in_notes", inNotes);
		if (peerInfos != null) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < peerInfos.size(); ++i) {
				array.put(peerInfos.valueAt(i).toJson());
			}
			json.put("", array);
		}

		// Written only when true; loadFromJson defaults it to false, so reading it back gives the
		// same value either way.
		if (uploaded) {
			json.put("uploaded", uploaded);
		}

		json.put("sign_group", signGroup);

		return json;
	}

	public String getAlert() {
		return alert;
	}

	public String getRoute() {
		return route;
	}

	public boolean hasSound() {
		return !TextUtils.isEmpty(sound);
	}

	public boolean hasAlertOrSound() {
		return !TextUtils.isEmpty(alert) || !TextUtils.isEmpty(sound);
	}

	@Override
	public long getChatId() {
		return chatId;
	}

	@Override
	public ChatType getChatType() {
		return chatType;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public boolean isInNotes() {
		return inNotes;
	}

	public MessageType getMessageType() {
		return MessageType.fromValue(messageType);
	}

	public long getMsgId() {
		return serverMsgId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getLocalId() {
		return localId;
	}

	public void markVoiceRead() {
		this.readVoice = true;
	}

	public boolean isReadVoice() {
		return readVoice;
	}

	/**
	 * For unknown types the unsupportedContent field is shown instead of content.
	 */
	public String getDisplayText() {
		if (MessageType.fromValue(messageType) == MessageType.kUnknown) {
			return unsupportedContent;
		}
		return content;
	}

	public boolean isSent() {
		return sent;
	}
	
	/**
	 * Looks the peer up in MemberInfoManager on every call, so the result reflects the latest
	 * merged user info.
	 */
	public UserInfo getPeerAccount() {
		return MemberInfoManager.getInstance().getMember(peerId);
	}

	public MessageStatus getStatus() {
		return status;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Returns null both when content is null and when it does not parse as a JSON object, as with
	 * a plain text message.
	 */
	public JSONObject getContentJson() {
		if (null == content) {
			return null;
		}

		try {
			return new JSONObject(content);
		} catch (JSONException e) {
			return null;
		}
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	/**
	 * The flag is set before updateContent so the saved JSON includes uploaded as true.
	 */
	public void uploadContent(Context context, String content) {
		this.uploaded = true;
		updateContent(context, content);
	}

	public void updateContent(Context context, String content) {
		this.content = content;
		save(context);
	}

	public void save(Context context) {
		JSONObject json;
		try {
			json = toJson();
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// Chat types with an empty table name are never stored, and their rowId stays 0.
		String tableName = chatType.getTableName();
		if (!TextUtils.isEmpty(tableName)) {
			// A positive rowId means the row exists; the first insert stores the returned id so
			// later saves replace that row.
			if (rowId > 0) {
				MessageDao.replaceMessage(context, tableName, rowId, serverMsgId, getChatId(), createTime,  json);
			} else {
				rowId = MessageDao.insertMessage(context, tableName, serverMsgId, getChatId(), createTime, json);
			}
		}
	}

	/**
	 * Uses the stored rowId, which is 0 for a message that was never saved.
	 */
	public void deleteFromDb(Context context) {
		MessageDao.deleteMessage(context, chatType.getTableName(), rowId);
	}

	/**
	 * Example: in an online group, a peer entry whose id equals the current uid sets atMe, and an
	 * entry with id 0 does too, but only for a received message; nothing here resets atMe to
	 * false.
	 */
	public void checkAtMe(boolean isGroupOnline) {
		if (!isGroupOnline) {
			return;
		}

		if (peerInfos != null) {
			AccountManager user = AccountManagerImpl.getCurrent();
			for (int i = 0; i < peerInfos.size(); ++i) {
				UserInfo account = peerInfos.valueAt(i);
				if (account.getId() == user.getUid()
						|| (0 == account.getId() && !isSent())) {
					atMe = true;
				}
			}
		}
	}

	/**
	 * For the chat types that are checked, true means a row with the same server id already exists
	 * in that type's table.
	 */
	public boolean isDuplicate(Context context) {
		// control, push, broadcast and classroom messages are not checked
		if (getChatType() != ChatType.kGroupControl
                && getChatType() != ChatType.kDependablePushMessage
                && getChatType() != ChatType.kDirectBroadcastGroup
                && getChatType() != ChatType.kClassRoomGroup
                && MessageDao.hasMessage(context, getChatType().getTableName(), getMsgId())) {
			Logger.info("received repeat message with serverMsgId: " + getMsgId());
			return true;
		}

		return false;
	}

	/**
	 * Posts kMessageStatusUpdate on the default EventBus only when the status actually changes.
	 */
	void setStatus(MessageStatus status) {
		if (this.status == status) {
			return;
		}

		this.status = status;
		EnumValue event = new EnumValue(ChatEvent.kMessageStatusUpdate);
		de.greenrobot.event.EventBus.getDefault().post(event);
	}

	/**
	 * Replaces the local creation time with the server's and saves, so the stored row gains the
	 * server id.
	 */
	void updateSendResult(Context context, long serverMsgId, long createTime) {
		this.serverMsgId = serverMsgId;
		this.createTime = createTime;
		save(context);
	}

	public void setPeerInfos(android.support.v4.util.LongSparseArray<UserInfo> peerInfos) {
		this.peerInfos = peerInfos;
	}

	/**
	 * Creates and keeps an empty map on first access, so the result is never null.
	 */
	public android.support.v4.util.LongSparseArray<UserInfo> getPeerInfos() {
		if (peerInfos == null) {
			peerInfos = new android.support.v4.util.LongSparseArray<>();
		}

		return peerInfos;
	}

	public boolean isAtMe() {
		return atMe;
	}

	public boolean isSignGroup() {
		return signGroup;
	}
}
