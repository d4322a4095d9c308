/*
 * Lets a parent set a parent-control password. The input's complete and incomplete events store
 * the password and switch the nav bar's confirm text between white and dimmed. Confirming saves
 * the password through ClassControl and returns RESULT_OK to the caller. start records a route
 * history entry before launching the screen for a result.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;

import butterknife.BindView;

import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassControl;

public class OpenParentControlActivity extends BaseActivity {

    @BindView(R.id.vg_password)
    PasswordInputView passwordInputView;

    /**
     * Null until the input first reports, and empty after it becomes incomplete; confirming is
     * ignored in both cases.
     */
    private String password;

    public static void start(Activity activity, int requestCode) {
        Router.getInstance().addHistory(new Pair<String, String>(OpenParentControlActivity.class.getName(), "/im/group/parentcontrol/open"));
        activity.startActivityForResult(new Intent(activity, OpenParentControlActivity.class),
                requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_open_parent_control;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        mNavBar.setRightText(getString(R.string.confirm));
        // The confirm text starts dimmed because no complete password has been entered yet.
        mNavBar.setRightTextColor(ContextCompat.getColor(this, R.color.text_color_white_transparent));
    }

    @Override
    protected void registerListeners() {
        passwordInputView.setInputListener(new PasswordInputView.InputListener() {
            @Override
            public void onPasswordComplete(String password) {
                OpenParentControlActivity.this.password = password;
                mNavBar.setRightTextColor(Color.WHITE);
            }

            @Override
            public void onPasswordIncomplete() {
                OpenParentControlActivity.this.password = "";
                mNavBar.setRightTextColor(ContextCompat.getColor(OpenParentControlActivity.this, R.color.text_color_white_transparent));
            }

            @Override
            public void onPasswordConfirm(String password) {
                OpenParentControlActivity.this.password = password;
                // Confirming from the input takes the same path as tapping the nav bar's confirm
                // text.
                onNavBarRightViewClick();
            }
        });

    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        // With no password, the tap does nothing and the screen stays open.
        if (!TextUtils.isEmpty(password)) {
            passwordInputView.hideKeyboard();
            ClassControl.getInstance().setPassword(password);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard opens 500 ms after every resume, including a return from the background.
        passwordInputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordInputView.showKeyboard();
            }
        }, 500L);
    }
}
