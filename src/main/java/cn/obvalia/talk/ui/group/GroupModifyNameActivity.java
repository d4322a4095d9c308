/*
 * Lets the user rename a group. The group's dialog id comes in the "dialogId" extra and the
 * current name in "name"; initData rejects an id of 0. The commit button sends the field's text to
 * the server. Only when that call succeeds is the new name written to the local group manager and
 * the screen closed; on failure the server's message is shown as a toast and the screen stays
 * open. The input container's background switches between a normal and a pressed drawable
 * depending on whether the field is empty.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.Params;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.GroupApi;

import com.alvevel.reading.R;

public class GroupModifyNameActivity extends BaseActivity implements View.OnClickListener {
  private EditText nameInput;
  private Button commitButton;
  private LinearLayout inputContainer;
  private long groupId;


  /**
   * Only the name goes into the params; the dialog id travels in the route path.
   */
  public static void openByRoute(Activity activity, long dialgoId, String name) {
    Params params = new Params();
    params.put("name", name);
    Router.getInstance().open(activity,
        String.format("/im/group/modify/name/%d", dialgoId), params);
  }

  public static void startModifyName(Activity activity, long dialgoId, String name) {
    Intent intent = new Intent(activity, GroupModifyNameActivity.class);
    intent.putExtra("dialogId", dialgoId);
    intent.putExtra("name", name);
    activity.startActivity(intent);
  }

  @Override
  protected boolean initData() {
    groupId = this.getIntent().getLongExtra("dialogId", 0);
    return groupId != 0;
  }

  @Override
  protected void getViews() {
    commitButton = (Button) this.findViewById(R.id.btnCommit);
    nameInput = (EditText) this.findViewById(R.id.etName);
    inputContainer = (LinearLayout) this.findViewById(R.id.vgInput);
  }

  @Override
  protected void initViews() {
    commitButton.setOnClickListener(this);
    // The watcher is attached before the name is prefilled, so setting the initial text also sets
    // the container background.
    nameInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(s)) {
          inputContainer.setBackgroundResource(R.drawable.et_bg_normal);
        } else {
          inputContainer.setBackgroundResource(R.drawable.et_bg_pressed);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    nameInput.setText(getIntent().getStringExtra("name"));
    // Puts the cursor at the end of the prefilled name.
    Selection.setSelection(nameInput.getText(), nameInput.getText().length());
  }


  @Override
  protected void registerListeners() {

  }

  @Override
  @AutoClick
  public void onClick(View v) {
    ClickTracker.reportClick(v);
    if (R.id.btnCommit == v.getId()) {
      // An empty field sends nothing and shows no message.
      if (TextUtils.isEmpty(nameInput.getText())) {
        return;
      }

      GroupApi.changeGroupName(this, nameInput.getText().toString(), groupId, new HttpTask.OnTaskFinishListener() {
        @Override
        public void onTaskFinish(HttpTask task) {
          if(task.result.success){
            // The name is read from the field again when the reply arrives, so the local copy gets
            // whatever the field holds at that moment.
            AppComponents.getGroupManager().setGroupName(groupId, nameInput.getText().toString());
            finish();
          } else {
            ToastUtil.show(task.result.getMessage());
          }
        }
      });
    }
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_group_modify_name;
  }
}
