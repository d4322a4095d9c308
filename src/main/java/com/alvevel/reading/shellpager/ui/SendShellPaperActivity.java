/*
 * Screen for sending a shell packet either to one person (type 0) or to a group (type 1, with
 * bussId as the group id). initData reads the extras, asks for the send config, shows a blocking
 * dialog and sets built-in limits. Either config callback sets the wish hint and calls
 * updatePeopleCount, which hides the dialog. Each edit of the two count fields re-enables or
 * disables the send button. A tap on send checks limits and balance, then calls generateHongbao.
 * Its success callback refreshes the profile and closes the screen, and its failure callback shows
 * the message.
 */
package com.alvevel.reading.shellpager.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.group.GroupManager;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.shellpager.HongbaoRequests;
import com.alvevel.reading.shellpager.model.ShellConfig;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.ui.widgets.WavingProcessDialog;

public class SendShellPaperActivity extends BaseActivity implements GroupManager.Callback2,
        HongbaoRequests.ConfigCallback, HongbaoRequests.GenerateCallback {
    /*
     * 群红包还是单个红包的检索变量
     * */
    private int type;

    /*
     * 群红包时为群 ID
     * */
    private long bussId;

    /*
     * 人数
     * */
    private int peopleCount;

    /**
     * These start at the built-in values from initData, and onSuccess(ShellConfig) overwrites them
     * with whatever the config holds.
     */
    private int maxShellCount;
    private int maxPartCount;
    private int maxWishTipsLen;

    /**
     * Stays null until a config callback runs; send uses it when the wish field is empty.
     */
    private String defaultWishText;

    @BindView(R.id.text_shell_title)
    TextView textShellTitle;
    @BindView(R.id.text_shell_count)
    EditText textShellCount;
    @BindView(R.id.text_shell_have)
    TextView textShellHave;

    @BindView(R.id.vg_part)
    View vgPart;
    @BindView(R.id.text_shell_part_count)
    EditText textShellPartCount;
    @BindView(R.id.text_shell_total_people)
    TextView textShellTotalPeople;

    @BindView(R.id.text_shell_random_desc)
    TextView textShellRandomDesc;
    @BindView(R.id.text_wish_text)
    EditText textWishText;
    @BindView(R.id.text_send_confirm)
    TextView textSendConfirm;

    @Override
    protected void getViews() {
    }

    @Override
    protected boolean initData() {
        // A missing "type" extra reads as 0, so the screen defaults to the single-person layout.
        type = getIntent().getIntExtra("type", 0);
        bussId = getIntent().getLongExtra("bussid", 0);
        HongbaoRequests.fetchConfig(this);
        WavingProcessDialog dialog = WavingProcessDialog.show(this);
        if (null != dialog) {
            dialog.setOnTouchHide(false);
        }
        // Built-in limits of 1000 shells, 100 parts and 25 wish characters apply when onFailure()
        // leaves them untouched.
        maxShellCount = 1000;
        maxPartCount = 100;
        maxWishTipsLen = 25;
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_send_shell_paper;
    }

    @Override
    protected void initViews() {
        // The single-person layout hides the part count, the people count and the random
        // description, and clears the title's drawables.
        if (type == 0) {
            textShellTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            vgPart.setVisibility(View.GONE);
            textShellTotalPeople.setVisibility(View.GONE);
            textShellRandomDesc.setVisibility(View.GONE);
        }
        // Both fields start empty, so the counts read as 0 and the button starts disabled.
        updateSendButton();
        // Shows the user's current shell balance, the same value validateInput checks against.
        textShellHave.setText(
                getString(R.string.shell_paper_current,
                        AchievementManager.getInstance().getExpInfo().getShellCount()
                )
        );
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onSuccess(ShellConfig config) {
        maxPartCount = config.getMaxPartCount();
        maxShellCount = config.getMaxShellCount();
        defaultWishText = config.getDefaultWishTips();
        maxWishTipsLen = config.getMaxWishTipsLen();
        // The hint shows the default that send falls back to when the user types no wish.
        textWishText.setHint(defaultWishText);
        updatePeopleCount();
    }

    @Override
    public void onFailure() {
        // Failure keeps the built-in limits and picks a localized default wish by packet type.
        if (type == 0) {
            defaultWishText = getString(R.string.shell_paper_single_wish_text);
        } else {
            defaultWishText = getString(R.string.shell_paper_group_wish_text);
        }
        textWishText.setHint(defaultWishText);
        updatePeopleCount();
    }

    private void updatePeopleCount() {
        // Only group packets read a member count; for a single packet peopleCount stays 0.
        if (type == 1) {
            peopleCount = GroupManager.getInstance().getGroup(bussId).getMemberCount();
            if (peopleCount == 0) {
                // A zero count triggers a member fetch that reports back to onDone.
                GroupManager.getInstance().fetchGroupMembers(bussId, SendShellPaperActivity.this);
            } else {
                WavingProcessDialog.hide(SendShellPaperActivity.this);
            }
        }
        textShellTotalPeople.setText(
                getString(R.string.shell_paper_people_number, peopleCount)
        );
        WavingProcessDialog.hide(this);
    }

    @Override
    public void onDone() {
        // Re-reads the count after the fetch; if it is still 0, the part limit is shown instead,
        // e.g. a maxPartCount of 100 shows 100 people.
        peopleCount = GroupManager.getInstance().getGroup(bussId).getMemberCount();
        if (peopleCount == 0) {
            peopleCount = maxPartCount;
        }
        textShellTotalPeople.setText(getString(R.string.shell_paper_people_number, peopleCount));
        WavingProcessDialog.hide(this);
    }

    /**
     * One handler serves both count fields, so every keystroke in either one re-evaluates the send
     * button.
     */
    @OnTextChanged(value = {R.id.text_shell_count, R.id.text_shell_part_count}, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void onPartCountChange(CharSequence s, int start, int before, int count) {
        updateSendButton();
    }

    /**
     * Empty or non-digit text gives 0, and isDigitsOnly rejects a minus sign, so the result is
     * never negative. Digits too large for an int give Integer.MAX_VALUE, e.g. "99999999999"
     * becomes Integer.MAX_VALUE, which validateInput then rejects as over the limit rather than
     * treating it as 0.
     */
    public int getInputShellCount() {
        String s = textShellCount.getText().toString();
        int result = 0;
        if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
            try {
                result = Integer.valueOf(s);
            } catch (NumberFormatException e) {
                result = Integer.MAX_VALUE;
            }
        }

        return result;
    }

    /**
     * A single packet always has one part, whatever the hidden field holds.
     */
    public int getInputPartCount() {
        if (type == 0) {
            return 1;
        }

        String s = textShellPartCount.getText().toString();
        int result = 0;
        if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
            try {
                result = Integer.valueOf(s);
            } catch (NumberFormatException e) {
                result = Integer.MAX_VALUE;
            }
        }

        return result;
    }

    /**
     * Only checks that both counts are positive; the upper limits and the balance are checked on
     * tap in validateInput.
     */
    private void updateSendButton() {
        int shellCount = getInputShellCount();
        int partCount = getInputPartCount();

        if (shellCount <= 0 || partCount <= 0) {
            textSendConfirm.setEnabled(false);
        } else {
            textSendConfirm.setEnabled(true);
        }
    }

    /**
     * 校验贝壳数量和人数：贝壳数不超过上限和已有数量，人数不超过上限且不多于贝壳数
     *
     * @return 是否合法输入
     */
    private boolean validateInput() {
        int shellCount = getInputShellCount();
        int partCount = getInputPartCount();

        // The checks run in order and only the first failing one shows its toast.
        if (maxShellCount < shellCount) {
            ToastUtil.show(getString(R.string.shell_paper_count_too_much, maxShellCount));
            return false;
        }

        // The balance is read live from AchievementManager at tap time.
        if (AchievementManager.getInstance().getExpInfo().getShellCount() < shellCount) {
            ToastUtil.show(R.string.shell_paper_count_no_more);
            return false;
        }


        // Reuses the same too-much message as the shell limit, formatted with the part limit.
        if (partCount > maxPartCount) {
            ToastUtil.show(getString(R.string.shell_paper_count_too_much, maxPartCount));
            return false;
        }

        // Rejects more parts than shells, e.g. 5 shells split into 8 parts fails here even when
        // both are within their limits.
        if (partCount > shellCount) {
            ToastUtil.show(R.string.shell_paper_count_not_enough);
            return false;
        }


        return true;
    }

    @OnClick(R.id.text_send_confirm)
    public void send() {
        // The event is reported before validation, so every tap is counted, including rejected
        // ones.
        ShareReport.reportEvent(this, "Shell_Packet", "发送贝壳红包");
        if (!validateInput()) {
            return;
        }
        int partCount = getInputPartCount();
        int shellCount = getInputShellCount();
        String wishText = textWishText.getText().toString();
        // An empty wish takes the default from the config callbacks.
        if (TextUtils.isEmpty(wishText)) {
            wishText = defaultWishText;
        }

        if (type == 0) {
            partCount = 1;
        }
        // Both send callbacks dismiss this dialog.
        LoadingDialog.show(this);
        HongbaoRequests.generateHongbao(
                AppComponents.getAccountManager().getUserId(),
                type, bussId, partCount, shellCount, wishText, this
        );
    }

    @Override
    public void onFailure(String message) {
        // On failure the screen stays open with the inputs kept, so the user can retry.
        LoadingDialog.dismiss(this);
        ToastUtil.show(message);
    }

    @Override
    public void onSuccess() {
        ShareReport.reportEvent(this, "Shell_Packet", "发送贝壳红包成功");
        // The profile is refreshed after the shells are spent, then the screen closes.
        SelfProfileManager.getInstance().refreshProfile();
        LoadingDialog.dismiss(this);
        finish();
    }
}
