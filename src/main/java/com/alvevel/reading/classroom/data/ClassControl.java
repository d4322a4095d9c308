/*
 * Keeps one class-control password for the app, stored in preferences under a key that ends with
 * the current account's uid, so each account has its own value. The singleton loads the value when
 * it is created and reloads it whenever the login state changes. setPassword and clearPassword
 * write the value back and post a kControlChanged event on the default EventBus so listeners can
 * refresh.
 */
package com.alvevel.reading.classroom.data;

import android.text.TextUtils;

import cn.cydevex.EnumValue;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.util.PhoneUtil;
import cn.obvalia.talk.app.AppComponents;

public class ClassControl {

    public enum ClassControlEvent{
        kControlChanged
    }


    /**
     * The instance is built when getInstance is first called, because only then is this holder
     * class initialised.
     */
    private static class InstanceHolder {
        private static final ClassControl instance = new ClassControl();
    }

    public static ClassControl getInstance(){
        return InstanceHolder.instance;
    }

    public String password;

    private ClassControl(){
        loadPassword();
        AppComponents.getAccountManager().addLoginStateListener(new AccountManager.LoginStateListener() {
            @Override
            public void onLoginStateChanged() {
                loadPassword();
            }
        });
    }

    public boolean hasPassword(){
        return !TextUtils.isEmpty(password);
    }

    public void setPassword(String password) {
        // Stored in normalized form so that checkPassword can compare it with a normalized input.
        this.password = PhoneUtil.normalize(password);
        savePassword();
    }

    /**
     * With no stored password, only an empty input matches. Otherwise an empty input fails, and
     * any other input passes through PhoneUtil.normalize before the equals check against the
     * stored value.
     */
    public boolean checkPassword(String password){
        if (TextUtils.isEmpty(this.password)){
            return TextUtils.isEmpty(password);
        }

        if (TextUtils.isEmpty(password)){
            return false;
        }

        return PhoneUtil.normalize(password).equals(this.password);
    }

    public void clearPassword(){
        // An empty string, not null, so hasPassword reports false and the saved preference holds
        // "".
        password = "";
        savePassword();
    }

    private void loadPassword(){
        password = AppComponents.getPrefs().getString("class_control_password" + AppComponents.getAccountManager().getUid(), "");
    }

    private void savePassword(){
        AppComponents.getPrefs().edit().putString("class_control_password" + AppComponents.getAccountManager().getUid(), password).apply();
        de.greenrobot.event.EventBus.getDefault().post(new EnumValue(ClassControlEvent.kControlChanged));
    }
}
