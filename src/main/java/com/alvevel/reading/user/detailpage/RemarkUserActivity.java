/*
 * Edits the remark name that the signed-in user keeps for another user. The target UserInfo
 * reaches the activity as the "member_info" extra, either through the router or directly by
 * intent, and the form shows its name and current display name. Pressing the nav bar's right view
 * sends the typed remark to ProfileApi; on success the local UserInfo and the member info manager
 * are updated and the remark is returned to the caller with RESULT_OK before finishing.
 */
package com.alvevel.reading.user.detailpage;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.ProfileApi;

public class RemarkUserActivity extends BaseActivity {

    private UserInfo mUser;
    private TextView mTvNickname;
    private EditText mEtRemarkName;

    /**
     * The route carries the user id in its path, and the user and request code travel as
     * arguments. memberInfo must be non-null because its id is read here.
     */
    public static void launchEditor(Activity activity, UserInfo memberInfo, int requestCode) {
        Params arguments = new Params();
        arguments.put("member_info", memberInfo);
        arguments.put("request_code", requestCode);
        Router.getInstance().open(activity,
                String.format("/user/modify/remark/%d", memberInfo.getId()),
                arguments);
    }

    /**
     * Does nothing when data is not a UserInfo, including when it is null, so no screen opens and
     * no result arrives.
     */
    public static void startEditor(Activity activity, Object data, int requestCode) {
        if (data instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) data;
            Intent intent = new Intent(activity, RemarkUserActivity.class);
            intent.putExtra("member_info", userInfo);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_remark_user;
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        mUser = (UserInfo) intent.getSerializableExtra("member_info");
        // A missing extra still lets the screen open; initViews and onNavBarRightViewClick skip
        // their work while mUser is null.
        return true;
    }

    @Override
    protected void getViews() {
        mTvNickname = (TextView) findViewById(R.id.tvNickname);
        mEtRemarkName = (EditText) findViewById(R.id.etRemarkName);
    }

    @Override
    protected void initViews() {
        if (mUser != null) {
            // The label is the palfish_name string followed directly by the user's name.
            mTvNickname.setText(getString(R.string.palfish_name) + mUser.getName());
            // Pre-fills the editor with the current display name so saving without edits keeps it.
            mEtRemarkName.setText(mUser.getDisplayName());
        }
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected void onNavBarRightViewClick() {
        // Without a user there is no id to send, so the click is ignored.
        if (mUser == null) {
            return;
        }
        ProfileApi.setRemark(this, mUser.getId(), mEtRemarkName.getText().toString(), new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask iTask) {
                // The success toast is localized via DisplayUtil.isChinese, with "Done" for other
                // languages.
                if (iTask.result.bSuccess) {
                    ToastUtil.showError(
                            DisplayUtil.isChinese()?"设置备注成功" : "Done");
                    // 更新
                    mUser.setRemark(mEtRemarkName.getText().toString());
                    // Pushes the changed UserInfo into the shared member info manager after its
                    // remark is set locally.
                    AppComponents.getMemberInfoManager().updateMember(mUser);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("remark", mEtRemarkName.getText().toString());
                    // Callers using startActivityForResult read the new remark from the "remark"
                    // extra.
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    // On failure the screen stays open with the typed text so the user can retry.
                    ToastUtil.showError(iTask.result.getErrorMessage());
                }
            }
        });
    }
}
