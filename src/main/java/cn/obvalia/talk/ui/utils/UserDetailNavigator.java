package cn.obvalia.talk.ui.utils;

import android.content.Context;

import cn.cydevex.module.account.UserInfo;

import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

/**
 * Opens a user's detail page (route /user/detail/:id). A null user opens nothing.
 */
public class UserDetailNavigator {

    private UserDetailNavigator() {
    }

    public static void openUserDetail(Context context, UserInfo user) {
        if (user == null) {
            return;
        }
        ReadUserDetailActivity.openRoute(context, user.getId());
    }
}
