/*
 * Edits a group's sign text in the same way as the rename screen, but the change is committed from
 * the nav bar's right button. The dialog id comes from the "dialogId" extra, and an id of 0 is
 * rejected. The sign text is prefilled with the cursor at its end. On success the text is stored
 * as the group's remark in the local group manager and the screen closes; on failure the server's
 * message is shown as a toast.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.text.Selection;
import android.text.TextUtils;
import android.widget.EditText;

import cn.cydevex.data.Params;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.GroupApi;

import com.alvevel.reading.R;

public class GroupModifySignActivity extends BaseActivity {

  private EditText signInput;
  private long groupId;

  /**
   * The name argument is stored under the "sign" key, and the dialog id goes in the path.
   */
  public static void openByRoute(Activity activity, long dialgoId, String name) {
    Params params = new Params();
    params.put("sign", name);
    Router.getInstance().open(activity,
        String.format("/im/group/modify/sign/%d", dialgoId), params);
  }

  public static void startModifySign(Activity activity, long dialogId, String sign) {
    Intent intent = new Intent(activity, GroupModifySignActivity.class);
    intent.putExtra("dialogId", dialogId);
    intent.putExtra("sign", sign);
    activity.startActivity(intent);
  }

  @Override
  protected boolean initData() {
    groupId = this.getIntent().getLongExtra("dialogId", 0);
    return groupId != 0;
  }

  @Override
  protected void getViews() {
    signInput = (EditText) this.findViewById(R.id.etSign);
  }

  @Override
  protected void initViews() {
    signInput.setText(getIntent().getStringExtra("sign"));
    Selection.setSelection(signInput.getText(), signInput.getText().length());
  }

  @Override
  protected void registerListeners() {

  }

  @Override
  protected void onNavBarRightViewClick() {
    // The base handling runs first; empty input is then ignored without a request.
    super.onNavBarRightViewClick();
    if (TextUtils.isEmpty(signInput.getText())) {
      return;
    }

    GroupApi.changeGroupSign(this, signInput.getText().toString(), groupId,
        new HttpTask.OnTaskFinishListener() {
          @Override
          public void onTaskFinish(HttpTask task) {
            if (task.result.success) {
              // The field is read again when the reply arrives and saved as the group's remark.
              AppComponents.getGroupManager().setGroupRemark(
                  groupId, signInput.getText().toString());
              finish();
            } else {
              ToastUtil.show(task.result.getMessage());
            }
          }
        });
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_group_modify_sign;
  }
}
