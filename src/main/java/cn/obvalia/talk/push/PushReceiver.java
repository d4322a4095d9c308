/*
 * Receives the push client's broadcasts through a receiver declared for the app and through one
 * registered at runtime, and sends both down one dispatch path. A broadcast whose action id was
 * already seen is dropped. Otherwise it updates the shared connected flag, posts a
 * connection-state event on EventBus, and is routed by action: a client id goes to PushBinder to
 * be saved and bound, a heartbeat triggers a bind check, and a push message goes to message
 * handling, which drops repeated message ids.
 */
package cn.obvalia.talk.push;

import de.greenrobot.event.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.cydevex.EnumValue;
import cn.cydevex.util.Logger;
import cn.weldalor.push.client.PushClient;
import cn.weldalor.push.message.PushMessageHandler;
import cn.obvalia.talk.app.TalkApplication;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Posted inside an EnumValue after each new broadcast so subscribers can read the connected
     * flag again.
     */
    public enum ConnectState {
        kPushConnectStateChange    /// 连接状态改变
    }

    // 防止重复回调，按actionId去重
    private static final HashSet<Long> handledActionIds = new HashSet<>();

    // 按消息id去重，避免重复发消息
    private static final HashSet<Long> handledMessageIds = new HashSet<>();

    /**
     * Set true by client id, heartbeat and push broadcasts and false by broken broadcasts; any
     * other action leaves it as it was.
     */
    private static boolean pushConnected;

    private static final BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("DynamicReceiver action: " + intent.getAction());
            dispatchPushIntent(intent);
        }
    };

    /**
     * Listens for the four push actions and only accepts broadcasts from senders holding the push
     * client's permission; the null handler means onReceive runs on the main thread.
     */
    public static void registerDynamicReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PushClient.getClientIdAction());
        filter.addAction(PushClient.getPushAction());
        filter.addAction(PushClient.getBrokenAction());
        filter.addAction(PushClient.getHeartbeatAction());
        context.registerReceiver(dynamicReceiver, filter, PushClient.getBroadcastPermission(), null);
    }

    private static void dispatchPushIntent(Intent intent) {
        String action = intent.getAction();
        // A broadcast without "aid" reads as 0, so after the first such broadcast, later ones
        // without it are dropped by the check below.
        long actionId = intent.getLongExtra("aid", 0L);

        // 去重，防止重复回调
        if (!handledActionIds.add(actionId)) {
            return;
        }

        if (PushClient.getClientIdAction().equals(action)
                || PushClient.getHeartbeatAction().equals(action)
                || PushClient.getPushAction().equals(action)) {
            Logger.info("sIsPushConnected = true");
            pushConnected = true;
        }
        if (PushClient.getBrokenAction().equals(action)) {
            Logger.info("sIsPushConnected = false");
            pushConnected = false;
        }
        // Posted for every new broadcast, even when the flag did not change.
        EventBus.getDefault().post(new EnumValue(ConnectState.kPushConnectStateChange));

        Logger.info("action: " + action
                + ", actionId: " + actionId
                + ", isPushConnected: " + pushConnected);

        if (PushClient.getClientIdAction().equals(action)) {
            String clientId = intent.getStringExtra("client_id");
            PushBinder.getInstance().saveClientId(clientId);
        } else if (PushClient.getHeartbeatAction().equals(action)) {
            PushBinder.getInstance().ensureBound();
        } else if (PushClient.getPushAction().equals(action)) {
            // Missing extras read as 0 or null, and the message id check in handlePushMessage uses
            // that value.
            long msgId = intent.getLongExtra("msg_id", 0L);
            int msgDataType = intent.getIntExtra("dt", 0);
            byte[] data = intent.getByteArrayExtra("data");
            handlePushMessage(msgId, msgDataType, data);
        }
    }

    private static void handlePushMessage(long msgId, int dataType, byte[] data) {
        Logger.info("msgId: " + msgId + ", dataType: " + dataType);

        // 按消息id去重，避免重复发消息
        if (!handledMessageIds.add(msgId)) {
            return;
        }

        // Only data type 2 is decoded as text and passed on; messages of any other type are
        // dropped.
        if (dataType == 2) {
            String msg = null;
            try {
                // UTF-8 is always available on Android, so the catch does not run in practice and
                // msg is set.
                msg = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (null != msg) {
                PushMessageHandler.dispatch(TalkApplication.getInstance(), msg);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("StaticReceiver action: " + intent.getAction());
        dispatchPushIntent(intent);
    }
}
