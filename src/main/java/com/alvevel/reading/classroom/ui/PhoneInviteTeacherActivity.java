/*
 * Screen where the user types a phone number to look up a user, or shares an invite link to
 * WeChat. confirm checks the number, shows a loading dialog and queries ClassInviteHelper, which
 * answers through onUserFound or onError; both return at once if the activity is destroyed, and
 * otherwise dismiss the dialog. onUserFound may show a shell reward popup, then after a delay
 * either opens the found user's detail page and finishes, or asks whether to invite. When the
 * showauth extra is true, a bundled audio clip plays soon after start while PlayVoiceView
 * animates.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumValue;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.follow.TeacherInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.dialog.NoTitleAlert;
import cn.obvalia.talk.share.ShareUrl;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.ui.ExperienceGetAlert;
import com.alvevel.reading.classroom.data.ClassInviteHelper;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.user.profile.SelfProfileManager;

import org.jetbrains.annotations.NotNull;

public class PhoneInviteTeacherActivity extends BaseActivity implements ClassInviteHelper.ClassInviteCallback {

    /**
     * Its single value is posted on the default EventBus, wrapped in EnumValue, when a shell award
     * arrives.
     */
    public enum RewardType {
        GET_SHELL,
    }

    @BindView(R.id.img_banner)
    ImageView imgBanner;
    @BindView(R.id.img_voice)
    PlayVoiceView imgVoice;
    @BindView(R.id.text_input)
    TextView textInput;
    @BindView(R.id.text_hint)
    TextView textHint;
    @BindView(R.id.vg_body)
    View vgBody;

    /**
     * Set only while the auth clip plays; completion releases and nulls it, and onDestroy releases
     * it if it is still set.
     */
    private MediaPlayer player;
    private boolean showAuth;
    private String awardText;
    private final String  audioUrl = "http://cdn.example/0/aud/0b/3f/01b5651651358393338cf93790bd";

    /**
     * Opens the screen through the router, passing a Params bundle, while launch below starts this
     * activity directly with Intent extras.
     */
    public static void createInviteGroup(Activity activity, String awardText, boolean showAuth) {
        Params params = new Params();
        params.put("awardtext", awardText);
        params.put("showauthapply", showAuth);
        Router.getInstance().open(activity, "/im/group/invite/creation", params);
    }

    /**
     * These extra keys are the ones initData reads.
     */
    public static void launch(Activity activity, String awardText, boolean showAuth) {
        Intent intent = new Intent(activity, PhoneInviteTeacherActivity.class);
        intent.putExtra("awardText", awardText);
        intent.putExtra("showauth", showAuth);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        awardText = getIntent().getStringExtra("awardText");
        showAuth = getIntent().getBooleanExtra("showauth", false);
        ShareReport.reportEvent(this, "Class_Hot", "加入学校班级页面进入");
        if (showAuth) {
            // Posting onto textInput's queue runs playback 100 ms later, after the current startup
            // message has finished.
            textInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playAuthVoice();
                }
            }, 100);
        }
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_phone_invite_teacher;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected void initViews() {
        imgBanner.setImageBitmap(
                AppComponents.getImageLoader().loadBitmap(this, R.drawable.phone_invite_bg));
        // A null or empty award text hides the hint rather than leaving a blank line.
        if (TextUtils.isEmpty(awardText)) {
            textHint.setVisibility(View.GONE);
        } else {
            textHint.setVisibility(View.VISIBLE);
            textHint.setText(awardText);
        }
    }

    @Override
    protected void registerListeners() {

    }

    private void playAuthVoice() {
        // MediaPlayer.create returns null when the resource cannot be prepared; then nothing plays
        // and the voice view is not animated.
        player = MediaPlayer.create(this, R.raw.class_auth);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // The parameter hides the field, so the field is cleared separately; otherwise
                    // onDestroy would release the player a second time.
                    player.release();
                    PhoneInviteTeacherActivity.this.player = null;
                    imgVoice.stopPlaying();
                }
            });
            player.start();
            imgVoice.startPlaying();
        }
    }

    @Override
    protected void onKeyboardStateChange(boolean shown, int keyboardHeight) {
        if (shown) {
            // The body is scrolled up by the amount the keyboard falls short of the banner height
            // plus 120 dp. Example: a 300 px banner and 120 dp at 3x density (360 px) give top
            // 660; a 500 px keyboard scrolls by 160 px, and a 700 px keyboard does not scroll.
            // Hiding the keyboard resets the scroll to 0,0.
            int top = imgBanner.getHeight() + DisplayUtil.dpToPx(120.0f, this);
            if (keyboardHeight < top) {
                vgBody.scrollBy(0, top - keyboardHeight);
            } else {
                vgBody.scrollBy(0, 0);
            }
        } else {
            vgBody.scrollTo(0, 0);
        }
    }

    @OnClick(R.id.text_confirm)
    public void confirm() {
        ShareReport.reportEvent(this, "Class_Event", "确定");
        ShareReport.reportEvent(this, "Class_Hot", "加入学校班级确认加入点击");
        String phoneNumber = textInput.getText().toString();
        // Only a valid number shows the loading dialog; onUserFound or onError dismisses
        // it.
        if (PhoneUtil.isPhoneNumber(phoneNumber)) {
            LoadingDialog.show(this);
            ClassInviteHelper.queryUserByPhone(phoneNumber, this);
        } else {
            ToastUtil.show(getString(R.string.tips_phone_invalid));
        }
    }

    @OnClick(R.id.text_invite)
    public void invite() {
        // The invite is the app's download page with the inviter's uid, shared straight to WeChat.
        ShareBuilder shareBuilder = new ShareBuilder(this);
        // The cast requires img_app_logo to resolve to a BitmapDrawable; any other drawable type
        // throws ClassCastException.
        shareBuilder.setShareInfo(getString(R.string.invite_teacher_share_title),
                getString(R.string.invite_teacher_share_content),
                String.format(ShareUrl.kShareInviteTeacher.getUrl(), AppComponents.getAccountManager().getUid()),
                ((BitmapDrawable) getResources().getDrawable(R.drawable.img_app_logo)).getBitmap(), null);
        shareBuilder.share(ShareConfig.SharePlatform.kWeiXin);
        ShareReport.reportEvent(this, "Class_Hot", "微信邀请老师建班分享成功");
    }

    @Override
    public void onUserFound(@NotNull final TeacherInfo teacherInfo, final boolean isStudent, int shellAward) {
        // The lookup can finish after the activity is gone; returning early keeps the dialog and
        // the views untouched.
        if (isDestroy()) {
            return;
        }

        LoadingDialog.dismiss(this);
        int delay = 0;
        // With a reward, the popup appears and the next step waits 3200 ms instead of 0, so it
        // follows the popup.
        if (shellAward > 0) {
            ExperienceGetAlert.show(this, shellAward, null, R.drawable.img_seashell_popup,
                    SelfProfileManager.getInstance().isVip(),
                    !SelfProfileManager.getInstance().isVip(), "升级VIP 智能纠音");
            delay = 3200;
            textHint.setVisibility(View.GONE);
            EventBus.getDefault().post(new EnumValue(RewardType.GET_SHELL));
        }
        // The detail page opens only when isStudent is true and the uid is nonzero; any other
        // result falls through to the not-found alert offering an invite.
        if (isStudent && teacherInfo.getUid() != 0) {
            textInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again, because the activity may be destroyed during the delay.
                    if (isDestroy()) {
                        return;
                    }
                    ReadUserDetailActivity.openRoute(PhoneInviteTeacherActivity.this,
                            teacherInfo.getUid());
                    finish();
                }
            }, delay);
        } else {
            textInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NoTitleAlert alert = NoTitleAlert.show(PhoneInviteTeacherActivity.this,
                            getString(R.string.invite_teacher_phone_found_nobody),
                            new NoTitleAlert.NoTitleAlertListener() {
                                @Override
                                public void onAction(NoTitleAlert.ButtonAction action) {
                                    if (action == NoTitleAlert.ButtonAction.kConfirm) {
                                        ShareReport.reportEvent(PhoneInviteTeacherActivity.this,
                                                "Class_Event", "邀请老师");
                                        if (isDestroy()) {
                                            return;
                                        }
                                        // Confirming both shares the invite to WeChat and passes
                                        // the entered number to ClassInviteHelper.inviteTeacher.
                                        invite();
                                        ClassInviteHelper.inviteTeacher(
                                                textInput.getText().toString()
                                        );
                                    } else {
                                        ShareReport.reportEvent(PhoneInviteTeacherActivity.this,
                                                "Class_Event", "下次再说");
                                    }
                                }
                            }
                    );
                    // show can return null, so the button labels and colour are set only when an
                    // alert actually came back.
                    if (alert != null) {
                        alert.setConfirmText(getString(R.string.invite_teacher));
                        alert.setConfirmTextColor(R.color.main_blue);
                        alert.setCancelText(getString(R.string.next_time_to_say));
                    }
                }
            }, delay);
        }
    }

    @Override
    public void onError(String msg) {
        if (isDestroy()) {
            return;
        }

        LoadingDialog.dismiss(this);
        ToastUtil.show(msg);
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reached only if the clip had not finished, since completion already nulls player.
        if (player != null) {
            player.release();
            imgVoice.stopPlaying();
        }
    }
}
