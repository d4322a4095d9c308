/*
 * Routes an incoming message to a handler chosen by its message type. dispatchNotification sends
 * comment-style notices to CommentMessageManager and may show a system notification. Followed-user
 * updates become a notice-typed copy passed to ChatManager, and the chat item it returns is
 * updated. Badge, coupon and course-level messages go to listeners registered for that type.
 * Listeners are kept in a map from type value to listener list.
 */
package cn.weldalor.chat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cydevex.AppPreferences;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.weldalor.net.NotificationHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageNotifier {
    /**
     * Single lazily created instance; the constructor is private.
     */
    private static MessageNotifier instance;

    public static interface MessageListener {
        void onMessage(int msgType, ChatMessage message);
    }

    private MessageNotifier() {
    }

    public static MessageNotifier getInstance() {
        if (instance == null) {
            instance = new MessageNotifier();
        }

        return instance;
    }

    private Map<Integer, List<MessageListener>> listeners = new HashMap<>();

    /**
     * Listeners are looked up by the raw type value; a type with no list does nothing, and null
     * entries are skipped.
     */
    private void notifyListeners(ChatMessage message) {
        int msgType = message.getMessageType().getValue();
        List<MessageListener> typeListeners = listeners.get(msgType);
        int nListeners = typeListeners != null ? typeListeners.size() : 0;
        for (int i = 0; i < nListeners; ++i) {
            MessageListener listener = typeListeners.get(i);
            if (listener != null) {
                listener.onMessage(msgType, message);
            }
        }
    }

    /**
     * isCurrent gates the user-facing effects: notifications, listener calls and unread increments
     * happen only when it is true, while the comment manager and chat item updates happen either
     * way.
     */
    public void dispatchNotification(Context context, Class mainClass, int smallIcon, String appName,
                                     ChatManager chatManager, ChatMessage message, boolean isCurrent) {
        ChatMessage notifyMessage = message;
        ChatItem item = null;

        if (CommentMessageManager.getInstance().isNoticeAccepted(message.getMessageType())) {// 笔记/文章评论
            // The copy takes every field but has the kNotice chat type, so its table differs from
            // the original's.
            notifyMessage = new ChatMessage(ChatType.kNotice).copyFrom(message);

            CommentMessageManager.getInstance().addMessage(notifyMessage, isCurrent);
            if (isCurrent && !TextUtils.isEmpty(notifyMessage.getAlert())) {
                // -10002 is the comment message session id
                showNotification(context, mainClass, smallIcon, appName, -10002,  notifyMessage, notifyMessage.getAlert());
            }

        } else if (message.getMessageType() == MessageType.kFollowedPodcastMessage) {// 关注用户更新
            AppPreferences appPreferences = new AppPreferences(context);
            // A preference flag records that followed-user updates exist.
            appPreferences.getPreferences().edit().putBoolean("has_concerned_moments", true).apply();
            // Only this branch sets item, and the item is then updated from the original message,
            // not from this notice copy.
            item = chatManager.notifyListeners(new ChatMessage(ChatType.kNotice).copyFrom(message));

        } else if (message.getMessageType() == MessageType.kBadgeGainMessage
                || message.getMessageType() == MessageType.kCouponGainMessage
				|| message.getMessageType() == MessageType.kOfficialCourseLevelUpdate) {
            if (isCurrent) {
                // notifyMessage is still the original message in this branch.
                notifyListeners(notifyMessage);
            }
        }

        if (null != item) {
            item.updateFrom(context, notifyMessage);
            if (isCurrent) {
                item.incrementUnread();
            }
        }
    }

	private void showNotification(Context context, Class mainClass, int smallIcon, String appName, int type,
								  ChatMessage message, String content) {
		try {
			PendingIntent pendingIntent;
			// With a route, the intent carries it in the extras and uses request code 0; otherwise
			// it sets ActivityType 2 and uses the session id as the request code, so each id gets
			// its own pending intent.
			if (!TextUtils.isEmpty(message.getRoute())) {
				Intent resultIntent = new Intent(context, mainClass);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("route", message.getRoute());
				resultIntent.putExtras(bundle);
				pendingIntent = PendingIntent.getActivity(context, 0,
						resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				Intent resultIntent = new Intent(context, mainClass);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resultIntent.putExtra("ActivityType", 2);
				pendingIntent = PendingIntent.getActivity(context, type,
						resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			NotificationHelper.showNotification(context, smallIcon,
					appName, type, content,
					pendingIntent, appName, content, message.hasSound());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
