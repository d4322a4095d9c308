/*
 * Password change form on EditTextActivity: the input is a single visible-password line, onSubmit
 * checks the text with PhoneUtil.isPasswordValid before calling AccountApi, and onResult reports
 * the outcome.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import cn.cydevex.module.account.AccountApi;
import cn.cydevex.module.account.ModifyPasswordTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.my.EditTextActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.theme.ThemeUtil;

public class ModifyPasswordActivity extends EditTextActivity implements ModifyPasswordTask.PasswordCallback{

    /**
     * 跳转到修改密码动态路由
     *
     * @param activity Activity对象
     */
    public static void routeToModifyPassword(Activity activity) {
        Router.getInstance().open(activity, "/account/modify/passwd");
    }

    /**
     * 开始修改密码界面
     *
     * @param activity Activity对象
     */
    public static void startModifyPassword(Activity activity) {
        // Started without a request code, so no result goes back; onResult only finishes the
        // screen.
        activity.startActivity(new Intent(activity, ModifyPasswordActivity.class));
    }

    @Override
    protected boolean initData() {
        leftText = getString(R.string.account_info_change_password);
        buttonText = getString(R.string.commit);
        hint = getString(R.string.tips_input_new_password);

        return true;
    }

    @Override
    protected void initContent() {
        inputView.setSingleLine();
        descView.setVisibility(View.GONE);
        ThemeUtil.apply(this);
        // The visible-password variation keeps the typed password readable on screen.
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    @Override
    protected void onSubmit(String password) {
        if (!PhoneUtil.isPasswordValid(password)) {
            // Chooses the message for a rejected password. A length of 6 to 20 characters means
            // the content is the problem; any other length gets the length prompt. Example: "abc"
            // has 3 characters, so the length prompt shows.
            if (!TextUtils.isEmpty(password) && password.length() <= 20 && password.length() >= 6) {
                ToastUtil.show(getString(R.string.tips_password_invalid));
            } else {
                ToastUtil.show(R.string.tips_password_length_limit_prompt);
            }
        } else {
            LoadingDialog.show(this);
            AccountApi accountApi = AppComponents.getAccountApi();
            accountApi.modifyPassword(password, this);
        }
    }

    @Override
    public void onResult(boolean succeed, String reason) {
        LoadingDialog.dismiss(this);
        if (succeed) {
            ToastUtil.show(getString(R.string.tips_set_password_success));
            finish();
        } else {
            // A failure shows a fixed message, and the server's reason is not displayed.
            ToastUtil.show(R.string.tips_set_password_error);
        }
    }
}
