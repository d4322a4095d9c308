/*
 * A settings screen with one switch showing whether parent control is on, read from ClassControl's
 * stored password. A click on the switch opens ParentControlCloseDlg when a password exists, or
 * OpenParentControlActivity for a result when it does not. The switch is set on or off again only
 * after that flow reports success, through onCloseSuccess or onActivityResult.
 */
package com.alvevel.reading.classroom.ui.parentcontrol;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassControl;
import com.alvevel.ui.widgets.NoticeView;

/**
 * 密码锁定
 */

public class ParentControlMainActivity extends BaseActivity {
    private ClassControl manager;
    /**
     * Request code matched in onActivityResult to recognise the result of
     * OpenParentControlActivity.
     */
    private final int requestCode = 12322;

    @BindView(R.id.radio_switch)
    RadioButton radioSwitch;
    @BindView(R.id.text_tips)
    TextView textTips;

    @Override
    protected boolean initData() {
        manager = ClassControl.getInstance();
        return true;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected void initViews() {
        radioSwitch.setChecked(manager.hasPassword());
        // Colours the characters between indices 0 and 1 of the tips text with text_red.
        SpannableString spannableString = SpanUtils.applyColor(
                0, 1,
                getString(R.string.parent_control_tips),
                ContextCompat.getColor(this, R.color.text_red));
        textTips.setText(spannableString);
    }

    @Override
    protected void registerListeners() {

    }

    @OnClick
    public void onSwitch() {
        // The RadioButton checks itself on click before this listener runs; resetting it from
        // hasPassword keeps the switch showing the stored state until a flow succeeds.
        radioSwitch.setChecked(manager.hasPassword());
        if (manager.hasPassword()) {
            openCloseDialog();
        } else {
            openOpenActivity();
        }
    }

    private void openCloseDialog() {
        ParentControlCloseDlg.show(this, new ParentControlCloseDlg.CloseListener() {
            @Override
            public void onClosed() {
                onCloseSuccess();
            }
        });
    }

    private void openOpenActivity() {
        OpenParentControlActivity.start(this, requestCode);
    }

    private void onOpenSuccess() {
        radioSwitch.setChecked(true);
        NoticeView.show(this, getString(R.string.parent_control_open_succ));
        ShareReport.reportEvent(this, "Set_Page", "加入班级家长认证开启");
    }

    private void onCloseSuccess() {
        radioSwitch.setChecked(false);
        NoticeView.show(this, getString(R.string.parent_control_close_sucee));
        ShareReport.reportEvent(this, "Set_Page", "加入班级家长认证关闭");
    }

    @Override
    protected void onActivityResult(int requestC, int result, Intent data) {
        super.onActivityResult(requestC, result, data);
        if (requestC == requestCode) {
            // Only RESULT_OK turns the switch on; a cancelled result leaves it as onSwitch set it.
            if (result == RESULT_OK) {
                onOpenSuccess();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_parent_control;
    }

    /**
     * Opens the screen by route path through Router, while start opens it by class with an
     * explicit Intent.
     */
    public static void openParentControlRoute(Activity activity) {
        Router.getInstance().open(activity, "/im/group/parentcontrol");
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ParentControlMainActivity.class);
        activity.startActivity(intent);
    }
}
