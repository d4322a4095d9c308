/*
 * Reacts to login state changes once register() has added it to the account manager. It resets
 * chats, refreshes cached notifications for non-guest users, and reports device info when the user
 * id is nonzero.
 */
package cn.obvalia.talk.app.account;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.notify.NotifyCache;
import cn.obvalia.talk.common.track.DeviceInfo;

public class AccountReloader implements AccountManager.LoginStateListener {

    public void register() {
        AppComponents.getAccountManager().addLoginStateListener(this);
    }

    @Override
    public void onLoginStateChanged() {
        Logger.info("reload data");
        // The first login change may also build and initialize the chat manager here.
        AppComponents.getChatManager().resetChats();
        if (!AppComponents.getAccountManager().isGuest()) {
            NotifyCache.getInstance().refresh();
        }

        if (AppComponents.getAccountManager().getUid() != 0) {
            DeviceInfo.getInstance(TalkApplication.getInstance()).reportDeviceInfo();
        }
    }
}
