/*
 * Nickname editor built on EditTextActivity. initData supplies the label, button text and hint,
 * and initContent fills the input with the current nickname. onSubmit sends the trimmed name
 * through AccountApi, and the reply arrives in onResult. A text watcher keeps the input at no more
 * than 16 bytes in GBK, so the limit holds while typing.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import cn.cydevex.data.Params;
import cn.cydevex.module.account.AccountApi;
import cn.cydevex.module.account.ModifyNickNameTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.Logger;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.my.EditTextActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.theme.ThemeUtil;

public class ModifyNickNameActivity extends EditTextActivity implements ModifyNickNameTask.NickNameCallback{


    /**
     * 跳转到修改用户昵称动态路由
     *
     * @param activity    Activity对象
     * @param requestCode 请求代码
     */
    public static void routeToModifyNickName(Activity activity, int requestCode) {
        Params params = new Params();
        params.put("request_code", requestCode);
        Router.getInstance().open(activity, "/user/modify/username", params);
    }

    /**
     * 开始修改昵称界面
     * @param activity Activity对象
     * @param request 请求代码，如果大于0，带该代码走起该界面；否则直接走起
     */
    public static void startModifyNickName(Activity activity, int request){
        Intent intent = new Intent(activity, ModifyNickNameActivity.class);
        // A request code above 0 returns the result to the caller; otherwise the screen starts
        // without one.
        if (request > 0) activity.startActivityForResult(intent, request);
        else activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        leftText = getString(R.string.tips_change_nick_name);
        buttonText = getString(R.string.commit);
        hint = getString(R.string.tips_input_nickname);

        return true;
    }

    @Override
    protected void initContent() {
        inputView.setSingleLine();
        inputView.setText(AppComponents.getAccountManager().getNickName());
        // Puts the cursor at the end of the prefilled name.
        inputView.setSelection(inputView.length());
        descView.setVisibility(View.GONE);
        ThemeUtil.apply(this);
    }

    @Override
    protected void onSubmit(String nickName) {
        // Input of only whitespace trims to empty and is refused with a toast instead of being
        // sent.
        String name = nickName.trim();
        if (!TextUtils.isEmpty(name)) {
            LoadingDialog.show(this);
            AccountApi accountApi = AppComponents.getAccountApi();
            accountApi.modifyNickName(name, this);
        } else {
            ToastUtil.show(getString(R.string.tips_nickname_not_null));
        }
    }

    @Override
    public void onResult(boolean succeed, String reason) {
        LoadingDialog.dismiss(this);
        if(succeed){
            ToastUtil.show(getString(R.string.tips_change_nickname_success));
            // RESULT_OK tells a caller that used a request code that the name changed.
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            ToastUtil.show(reason);
        }

    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.info("bytes: " + PhoneUtil.getByteLength(s.toString(), "GBK"));

                // 按GBK字节数截断到16字节以内
                boolean modify = false;
                String todoStr = s.toString();
                // Removes one char at a time from the end until the GBK length is 16 or less.
                // Example: nine Chinese characters at 2 bytes each make 18 bytes, so one is
                // removed, leaving 16.
                while (PhoneUtil.getByteLength(todoStr, "GBK") > 16) {
                    todoStr = todoStr.substring(0, todoStr.length() - 1);
                    modify = true;
                }

                // The text is rewritten only after truncation. setText fires this watcher again,
                // and that second pass finds the text within 16 bytes and stops; the cursor is
                // then moved to the end.
                if (modify) {
                    inputView.setText(todoStr);
                    inputView.setSelection(inputView.getText().length());
                }
            }
        });
    }
}
