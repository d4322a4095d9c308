/*
 * Runs the picture-book recording screen: each page's narration is recorded through the VGRecorder
 * widget, scored by the PictureBookRecorder presenter, and the finished work is then published,
 * shared or entered in a contest. A record request goes through an ability-score question, a
 * one-time permission tip and the runtime audio permission before the widget starts recording.
 * Once recording starts, the presenter reports its state, volume and result back through the
 * RecordListener callbacks. The published flag is shared state: it decides which bottom button
 * shows, what the exit path does and where onListenClick goes. Page turns and scroll states turn
 * the record button and auto-recording on and off.
 */
package com.alvevel.reading.product.ui.pages;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.permission.PermissionHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.dialog.AudioPermissionAlert;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WeChatHelper;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.LearnStatistics;
import com.alvevel.reading.achievement.ui.DailyTaskAlertPromtDlg;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.guidcard.GuidCardLoader;
import com.alvevel.reading.product.picturebook.BookPage;
import com.alvevel.reading.product.picturebook.DictionaryEvent;
import com.alvevel.reading.product.picturebook.EvaluationResult;
import com.alvevel.reading.product.picturebook.PictureBookRecorder;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.product.picturebook.WordScore;
import com.alvevel.reading.product.ui.pages.widgets.VGRecorder;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.util.guidecard.GuideCard;
import com.alvevel.reading.vip.model.DailyTaskGuide;
import com.alvevel.ui.widgets.WavingProcessDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the presenter's RecordListener and as the widget's ReadController and ViewOpListener, so
 * both sides call back into this activity.
 */
public class PictureBookPagesReadingActivity extends ReadingPagesBaseActivity implements PictureBookRecorder.RecordListener, VGRecorder.ReadController, VGRecorder.ViewOpListener {

    /**
     * Record-control widget; it is looked up in getViews, so every method that uses it depends on
     * that step having run.
     */
    private VGRecorder recorder;
    private TextView shareButton;
    private TextView submitButton;
    /**
     * Created in initData with this activity as its listener; it drives start, finish and cancel
     * of each take.
     */
    private PictureBookRecorder presenter;

    /**
     * Set only after publishProduct succeeds. When true, updateControls shows the share button
     * instead of the submit button, and showGuide skips both the guide card and the unfinished
     * toast.
     */
    private boolean published;
    /**
     * Set when the presenter reaches the stopping state and cleared on each page selection. It
     * only changes which analytics event a re-record on the same page reports.
     */
    private boolean autoStopped;
    /**
     * Overall result score from the last onRecordComplete; playScoreFeedback compares it with 35
     * to pick the speak-louder clip.
     */
    private int score;

    /**
     * Player for the current feedback clip; null when none is playing or after completion or
     * release.
     */
    private MediaPlayer scorePlayer;

    private boolean inited = false;

    /**
     * Opens the screen by route path, putting the product id, the contest flag as 1 or 0, and the
     * scene id into the path and query.
     */
    public static void openRecordPage(Activity activity, long productId, boolean isContest, long sceneId) {
        Router.getInstance().open(activity, String.format("/picturebook/product/record/%d?contest=%d&scene=%d", //记录入口
                productId, isContest ? 1 : 0, sceneId));
    }

    /**
     * Launches the screen directly with mode 2 and the same ids as extras. It pauses the shared
     * playlist player first so its audio does not overlap the recording.
     */
    public static void startRecordMode(Activity context, long productId, boolean isContest, long sceneId) {
        ShareReport.reportEvent(context, "Book_Record", "页面进入");//记录入口
        PlaylistPlayer.getInstance().pause();

        Intent intent = new Intent(context, PictureBookPagesReadingActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("bookId", productId);
        intent.putExtra("contest", isContest);
        intent.putExtra("scene", sceneId);
        context.startActivity(intent);
    }

    /**
     * Builds the presenter after the base data is ready; returning true lets setup continue.
     */
    @Override
    protected boolean initData() {
        super.initData();
        presenter = new PictureBookRecorder(this);
        presenter.setListener(this);
        return true;
    }

    /**
     * Binds the record widget and the two bottom buttons, then sizes the submit button for the
     * current orientation straight away.
     */
    @Override
    protected void getViews() {
        super.getViews();
        recorder = findViewById(R.id.vgRecordControls);
        shareButton = findViewById(R.id.btnSubmit);
        submitButton = findViewById(R.id.btnSubmitNew);
        trackExit();
    }

    /**
     * Runs again on a layout change, so the button margin, the VIP bubble position and the last
     * page follow the new orientation.
     */
    @Override
    void updateLayout() {
        trackExit();
        recorder.updateVipBubbleLayout();
        refreshLastPage();
    }

    /**
     * Sizes the submit button by orientation. In portrait it gets a 52 dp bottom margin and full
     * width. In landscape it gets a 30 dp margin and a width equal to the screen height, which in
     * landscape is the shorter side.
     */
    private void trackExit() {
        if (DisplayUtil.isPortrait(this)) {
            ((ViewGroup.MarginLayoutParams) submitButton.getLayoutParams()).bottomMargin = DisplayUtil.dpToPx(52.0F, this);
            submitButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            ((ViewGroup.MarginLayoutParams) submitButton.getLayoutParams()).bottomMargin = DisplayUtil.dpToPx(30.0F, this);
            submitButton.getLayoutParams().width = DisplayUtil.getScreenHeight(this);
        }
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        recorder.setReadControllerListener(this);
        recorder.setViewOpListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.picturebook_reading;
    }

    /**
     * Leaving the screen clears the widget and stops any take in progress, so recording never
     * continues in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        recorder.reset();
        recorder.stopRecording();
    }

    /**
     * Refreshes the VIP crown on return, because VIP state may have changed while away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRecordButtons(true);
    }

    /**
     * An open audio-permission alert takes the back press first: the first press only closes it.
     */
    @Override
    public void onBackPressed() {
        if (AudioPermissionAlert.dismissIfShown(this)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * While recording, leaving needs confirmation; a cancel keeps the user on the page with the
     * take running. Without a recording the exit path runs at once.
     */
    @Override
    public void onExit() {
        if (recorder.isRecording()) {
            SDAlertDlg dlg = SDAlertDlg.show(getString(R.string.read_record_leave_confirm), this, new SDAlertDlg.OnResultListener() {
                @Override
                public void onResult(boolean confirmOrCancel) {
                    if (confirmOrCancel) {
                        PictureBookPagesReadingActivity.this.showGuide();
                    }

                }
            });
            dlg.setConfirmText(getString(R.string.leave));
        } else {
            showGuide();
        }
    }

    /**
     * Exit path. If the daily-task guide is due and some page has audio, the guide is marked as
     * shown. For unpublished work a guide card is then loaded and shown 500 ms later on whatever
     * activity is in front, because this one is about to finish. A toast still warns about
     * unfinished reading before the recorder is reset and the pages exit.
     */
    private void showGuide() {
        if (DailyTaskGuide.getInstance().shouldShowGuide() && shouldShowGuide()) {
            DailyTaskGuide.getInstance().markGuideShown();
            if (!published) {
                GuidCardLoader.load(new GuidCardLoader.GuidCardCallback() {
                    @Override
                    public void onGuideCard(final GuideCard guideCard) {
                        AppComponents.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (guideCard != null && BaseActivity.getFrontActivity() != null) {
                                    DailyTaskAlertPromtDlg.show(BaseActivity.getFrontActivity(), guideCard);
                                }
                            }
                        }, 500);
                    }
                });
            }
        }

        if (!published && isReadMode() && shouldShowGuide()) {//未录完提醒
            ToastUtil.show(getString(R.string.read_unfinish_notify));
        }
        recorder.reset();
        recorder.stopRecording();
        exitPages();
    }

    /**
     * True as soon as one page has audio; a product with no pages, or with no recorded page,
     * returns false.
     */
    private boolean shouldShowGuide() {
        for (int i = 0; i < productManager.getPageCount(); ++i) {
            if (productManager.getPage(i).hasAudio()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The uploading state opens a progress dialog, which onRecordComplete or onRecordError closes.
     * The stopping state switches the widget's record toggle off and marks the take as
     * auto-stopped.
     */
    @Override
    public void onStateChanged(PictureBookRecorder.RecordState state) {
        if (state == PictureBookRecorder.RecordState.uploading) {
            WavingProcessDialog.show(this, getString(R.string.read_record_uploading));
        } else if (state == PictureBookRecorder.RecordState.stopping) {
            recorder.toggleRecord(false);
            autoStopped = true;
        }
    }

    /**
     * Reads the date of the last publish (saved in publishWork under a per-user key, default 0).
     * If it is not today, it clears both daily shared flags. Example: a last date of yesterday
     * resets both flags to false and returns true. The caller ignores the return value.
     */
    private boolean markGuideShown() {
        long lastAchievementShowDate = AppComponents.getPrefs().getLong("last_pic_book_rec_date" + AppComponents.getAccountManager().getUserId(), 0);

        boolean shouldShowGuide = !TimeUtil.isSameDay(System.currentTimeMillis(), lastAchievementShowDate);
        if (shouldShowGuide) {
            AppComponents.getPrefs().edit().putBoolean("today_wx_shared" + AppComponents.getAccountManager().getUserId(), false).apply();
            AppComponents.getPrefs().edit().putBoolean("today_wb_shared" + AppComponents.getAccountManager().getUserId(), false).apply();
        }
        return shouldShowGuide;
    }

    /**
     * Decides the submit label: true selects share-and-publish. It also runs the daily flag reset
     * above as a side effect on every call.
     */
    private boolean trackPageTurn() {
        markGuideShown();
        if (isListenMode()) {
            return true;
        }
        if (loadAutoPlay()) {
            return true;
        }
        return false;
    }

    /**
     * True when the WeChat app is installed; this selects the kWeiXinCircle share route in
     * shareAndPublish.
     */
    private boolean isListenMode() {
        return WeChatHelper.isWeChatInstalled(this);
    }

    private boolean loadAutoPlay() {
        return false;
    }

    /**
     * Publishes the product for this scene. On success it records published, redraws the last page
     * and controls, reports events, and asks the achievement manager for the experience delta. The
     * parameter is named shared because the share routes pass true.
     */
    private void publishWork(boolean shared) {
        LoadingDialog.show(this);
        productManager.publishProduct(productId, sceneId, new ProductManager.PublishCallback() {

            @Override
            public void onPublished(LearnStatistics statistics) {
                LoadingDialog.dismiss(PictureBookPagesReadingActivity.this);
                setShareInfo(statistics);
                published = true;
                refreshLastPage();
                updateControls(true);

                ShareReport.reportEvent(PictureBookPagesReadingActivity.this, "Book_Record", "发布成功");
                if (shared) {
                    ShareReport.reportEvent(PictureBookPagesReadingActivity.this, "Share_Event", "录制完成分享并发布成功");
                }
                ToastUtil.show(R.string.read_publish_success);

                AchievementManager.getInstance().fetchExp(new AchievementManager.DeltaListener() {
                    @Override
                    public void onDelta(int delta) {
                        // With no prior share, a delta of 0 always prompts a share, while a delta
                        // of 1 prompts only if the activity is not stopped. Example: delta 1 after
                        // the user left prompts nothing; with shared true no prompt ever shows.
                        if (!shared && delta == 1 && !isStoped()) {
                            shareToWeChat(getString(R.string.read_product_share_promt));
                        } else if (!shared && delta == 0) {
                            shareToWeChat(getString(R.string.read_product_share_promt));
                        }
                        // Saves today as the last publish date; markGuideShown compares against it
                        // the next day to reset the daily shared flags.
                        AppComponents.getPrefs().edit().putLong("last_pic_book_rec_date" + AppComponents.getAccountManager().getUserId(),
                                System.currentTimeMillis()).apply();
                        PictureBookPagesReadingActivity.this.onDelta(delta);
                    }
                }, new AchievementManager.CommentSignCallback() {
                    @Override
                    public void onResult(boolean needRedirect, boolean isNewSign) {
                        PictureBookPagesReadingActivity.this.onResult(needRedirect, isNewSign);
                    }
                });
            }

            @Override
            public void onPublishFailed(String error) {
                LoadingDialog.dismiss(PictureBookPagesReadingActivity.this);
                ToastUtil.show(error);
            }
        });
    }

    /**
     * Contest submission. On success it opens the contest work page formatted with the user id,
     * then goes through onExit, which may still ask for confirmation if a take is running.
     */
    private void publishContest() {
        LoadingDialog.show(this);
        productManager.publishContestProduct(productId, new ProductManager.ContestPublishCallback() {

            @Override
            public void onContestPublished() {
                LoadingDialog.dismiss(PictureBookPagesReadingActivity.this);
                ShareReport.reportEvent(PictureBookPagesReadingActivity.this, "Main_Page", "成功提交参赛作品");//一级界面 成功提交参赛作品

                WebViewActivity.open(PictureBookPagesReadingActivity.this,
                        String.format(WebPage.kPictureBookContestWorkDetail.getUrl(), AppComponents.getAccountManager().getUserId()));
                onExit();
            }

            @Override
            public void onContestPublishFailed(String error) {
                LoadingDialog.dismiss(PictureBookPagesReadingActivity.this);
                ToastUtil.show(error);
            }
        });
    }

    /**
     * Checks completion first, so nothing is published if that check fails. With the kWeiXinCircle
     * route, publishing starts on any share return, successful or not, and marks today's flag.
     * With the kSina route it starts only on success. Otherwise it publishes with no share. The
     * loading dialog is closed before a share sheet opens, and publishWork shows it again.
     */
    private void shareAndPublish() {
        LoadingDialog.show(this);
        productManager.checkCompletion(bookId, productId, new ProductManager.CompletionCallback() {
            @Override
            public void onCompletionChecked(LearnStatistics statistics) {
                setShareInfo(statistics);
                if (isListenMode()) {
                    LoadingDialog.dismiss(PictureBookPagesReadingActivity.this);
                    PictureBookPagesReadingActivity.this.shareReading(ShareConfig.SharePlatform.kWeiXinCircle, new ShareHelper.ShareListener() {
                        @Override
                        public void onShareClick(ShareConfig.SharePlatform platform) {
                        }

                        @Override
                        public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {
                            ShareReport.reportEvent(PictureBookPagesReadingActivity.this, "Share_Event", "录制完成分享成功");
                            publishWork(true);
                            AppComponents.getPrefs().edit().putBoolean("today_wx_shared" + AppComponents.getAccountManager().getUserId(), true).apply();
                        }
                    });
                } else if (loadAutoPlay()) {
                    LoadingDialog.dismiss(PictureBookPagesReadingActivity.this);
                    PictureBookPagesReadingActivity.this.shareReading(ShareConfig.SharePlatform.kSina, new ShareHelper.ShareListener() {
                        @Override
                        public void onShareClick(ShareConfig.SharePlatform platform) {
                        }

                        @Override
                        public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {
                            if (success) {
                                ShareReport.reportEvent(PictureBookPagesReadingActivity.this, "Share_Event", "录制完成分享微博成功");
                                publishWork(true);
                                AppComponents.getPrefs().edit().putBoolean("today_wb_shared" + AppComponents.getAccountManager().getUserId(), true).apply();
                            }

                        }
                    });
                } else {
                    publishWork(false);
                }
            }

            @Override
            public void onCompletionFailed(String error) {
                LoadingDialog.dismiss(PictureBookPagesReadingActivity.this);
                ToastUtil.show(error);
            }
        });
    }

    /**
     * Gives the current page's saved audio path, but only in read mode; it returns null if there
     * is no page. onRecordStarted treats an empty result as a first-ever take.
     */
    private String getBookId() {
        BookPage page = getCurrentPage();
        if (page != null && isReadMode()) {
            return page.getAudioPath();
        }
        return null;
    }

    /**
     * Gives the current page's record path under the same rule. Together with the value above it
     * is passed to the widget's own-audio playback.
     */
    private String getRecordId() {
        BookPage page = getCurrentPage();
        if (page != null && isReadMode()) {
            return page.getRecordPath();
        }
        return null;
    }

    /**
     * The widget finished a take, and the presenter takes over to upload and score it.
     */
    @Override
    public void onRecordFinished() {
        presenter.finishRecord();
    }

    /**
     * Re-record events are reported only when the page already has audio and the widget flags a
     * first record. Every start then runs the permission chain through restartRecord.
     */
    @Override
    public void onRecordStarted(boolean firstRecord) {
        if (!TextUtils.isEmpty(getBookId())) {
            if (firstRecord) {
                if (autoStopped) {
                    ShareReport.reportEvent(this, "Book_Record", "自动停止后点击重录");
                }
                ShareReport.reportEvent(this, "Book_Record", "点击重录");
            }
        }
        restartRecord();
    }

    @Override
    public void onRecordStopped() {
        cancelRecordPlayback();
    }

    /**
     * The widget is ready to capture, so the presenter starts a take for the product, the page id
     * and the page's current score. It is skipped if the activity is destroyed or no page is
     * shown.
     */
    @Override
    public void onRecordReady() {
        if (isDestroy()) {
            return;
        }
        BookPage page = getCurrentPage();
        if (page == null) {
            return;
        }
        presenter.startRecord(productId, page.getPageId(), page.getScore());
    }

    /**
     * Only pages that need recording go on. It resets the audio buttons, hides the crown, and
     * starts the chain ability score, permission tip, runtime permission and widget start.
     */
    private void restartRecord() {
        BookPage page = getCurrentPage();
        if (page != null && page.needRecord()) {
            recorder.resetAudioButtons();
            checkAudioPermissionTip();
            updateRecordButtons(false);
        }
    }

    /**
     * With true, the crown shows only when the page has audio and the product can publish; a
     * gifted VIP also reports a bubble event. With false, the crown is always hidden, as it is
     * during recording.
     */
    private void updateRecordButtons(boolean hide) {
        if (hide) {
            BookPage page = getCurrentPage();
            if (page != null && page.hasAudio() &&
                    productManager.canPublish()) {
                if (SelfProfileManager.getInstance().isVip() && AppComponents.getVipInfo().isGifted()) {
                    ShareReport.reportEvent(this, "Book_Record", "赠送的VIP终身打分气泡点击");
                }
                recorder.showVipCrown();
            } else {
                recorder.hideVipCrown();
            }
        } else {
            recorder.hideVipCrown();
        }
    }

    private void checkAudioPermissionTip() {
        // When the product's ability is 0, the ability score is asked first. Confirm sends 2 and
        // cancel sends 1. Recording continues only if saving the score succeeds; a failure shows
        // the error and stops here.
        if (productManager.getAbility() == 0) {
            ShareReport.reportEvent(this, "Book_Record", "打分确认弹框弹出");

            SDAlertDlg dlg = SDAlertDlg.show(getString(R.string.read_score_ask_dialog_title),
                    getString(R.string.read_score_ask_dialog_content), this, new SDAlertDlg.OnResultListener() {
                        @Override
                        public void onResult(boolean confirmOrCancel) {
                            int abilityScore = 1;
                            if (confirmOrCancel) {
                                ShareReport.reportEvent(PictureBookPagesReadingActivity.this, "Book_Record", "打分确认弹框确定");
                                abilityScore = 2;
                            }
                            productManager.setAbilityScore(abilityScore, new ProductManager.AbilityScoreCallback() {
                                @Override
                                public void onAbilityScored() {
                                    checkRecordPermission();
                                }

                                @Override
                                public void onAbilityScoreFailed(String error) {
                                    ToastUtil.show(error);
                                }
                            });
                        }
                    });
            if (dlg != null) {
                dlg.setConfirmText(getString(R.string.read_score_ask_dialog_yes));
                dlg.setCancelText(getString(R.string.read_score_ask_dialog_no));
                dlg.refreshButtons();
            }
        } else {
            checkRecordPermission();
        }
    }

    /**
     * The tip shows until it is confirmed once, because the flag is saved per app and not per
     * user. A declined tip ends the chain with no recording.
     */
    private void checkRecordPermission() {
        if (!AppComponents.getPrefs().getBoolean("has_confirm_audio_record_permission_tip", false)) {
            AudioPermissionAlert
                    .show(this, new AudioPermissionAlert.AudioPermissionListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                SharedPreferences.Editor prefs =
                                        AppComponents.getPrefs().edit();
                                prefs.putBoolean("has_confirm_audio_record_permission_tip",
                                        true);
                                prefs.apply();
                                startRecording();
                            }
                        }
                    })
                    .setConfirmText(getString(R.string.call_start_pormpt_confirm));
        } else {
            startRecording();
        }
    }

    /**
     * Goes on at once if the audio permission is held; otherwise it asks for it. A denial shows a
     * toast and records nothing.
     */
    private void startRecording() {
        if (PermissionHelper.getInstance().hasAudioPermission(this)) {
            stopPlaying();
        } else {
            PermissionHelper.getInstance().requestAudioPermission(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(boolean allGranted) {
                    if (allGranted) {
                        stopPlaying();
                    } else {
                        ToastUtil.show(R.string.record_audio_permission_tip_content);
                    }
                }
            });
        }
    }

    /**
     * Last link in the chain. It starts the widget's recording if a page is still shown, since the
     * page may have changed while dialogs were open.
     */
    private void stopPlaying() {
        BookPage page = getCurrentPage();
        if (page == null) {
            return;
        }
        recorder.startRecording();
    }

    /**
     * Stops and releases the feedback player, then clears it so a later call does nothing. This
     * runs when the score dialog closes and before any new clip.
     */
    private void stopScorePlayer() {
        if (scorePlayer != null) {
            scorePlayer.stop();
            scorePlayer.release();
            scorePlayer = null;
        }
    }

    private void cancelRecordPlayback() {
        presenter.cancelRecord();
    }

    /**
     * Closes the upload dialog, shows the error, brings back the crown state and drops the take in
     * the widget.
     */
    @Override
    public void onRecordError(String error) {
        WavingProcessDialog.onBackPressed(this);
        ToastUtil.show(error);
        updateRecordButtons(true);
        recorder.cancelRecording();
    }

    /**
     * Stores the score and the evaluation on the page before the destroyed check. This way the
     * data is kept even when no UI update follows.
     */
    @Override
    public void onRecordComplete(String audioPath, EvaluationResult result, int resultScore) {
        score = resultScore;
        WavingProcessDialog.onBackPressed(this);
        BookPage page = getCurrentPage();
        if (page != null) {
            page.setAudioPath(audioPath);
            page.setRecordEvaluation(result);

            if (isDestroy()) {
                return;
            }
            updateControls(true);

            // Feedback sound, dialog and star rank need a total score; without one only the page
            // is redrawn.
            if (result != null && result.getTotalScore() != null) {
                playScoreFeedback(result.getTotalScore());
            }
            refreshPage(viewPager.getCurrentItem());
            if (result != null && result.getTotalScore() != null) {
                recorder.updateStars(result.getTotalScore().getRank(), true);
            }
        }
    }

    /**
     * Passes the live input level to the widget's level meter.
     */
    @Override
    public void onVolume(int volume) {
        recorder.setRecordLevel(volume);
    }

    @Override
    public void onAutoStop() {
        recorder.startClickAnim();
    }

    /**
     * Chooses the clip by rank and falls back to score_good for ranks such as 2. Example: rank 0
     * with an overall score of 30 plays score_speak_louder, while 40 plays score_bad. Rank 3 with
     * a word score of exactly 100 plays score_perfect. The dialog shows the word score as text
     * next to the overall score.
     */
    private void playScoreFeedback(@NotNull WordScore wordScore) {
        int physicId = R.raw.score_good;

        switch (wordScore.getRank()) {
            case 0:
                physicId = R.raw.score_bad;
                if (score < 35) {
                    physicId = R.raw.score_speak_louder;
                }
                break;
            case 1:
                physicId = R.raw.score_notbad;
                break;
            case 3:
                physicId = R.raw.score_excellent;
                if (wordScore.getScore() == 100) {
                    physicId = R.raw.score_perfect;
                }
                break;
            default:
                break;
        }

        playSound(physicId);

        PictureBookPageScoreDlg.show(this, wordScore.getRank(),
                Integer.toString(wordScore.getScore()), score, new PictureBookPageScoreDlg.DismissListener() {
                    @Override
                    public void onDismiss() {
                        stopScorePlayer();
                    }
                });
    }

    /**
     * Stops any earlier clip so that at most one plays. MediaPlayer.create returns null if the
     * resource cannot be prepared, and then nothing plays. On completion the player is released
     * and the field cleared.
     */
    private void playSound(int physicId) {
        this.stopScorePlayer();

        scorePlayer = MediaPlayer.create(this, physicId);
        if (scorePlayer != null) {
            scorePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    scorePlayer = null;
                }
            });
            scorePlayer.start();
        }
    }

    /**
     * The first page's controls are set once the pages load, as a page turn sets them later (no
     * page-selected callback comes for page 0; the listening screen does the same).
     */
    @Override
    public void onFirstPageLoaded() {
        super.onFirstPageLoaded();
        updateControls(true);
    }

    /**
     * After the guide is confirmed, the controls are redrawn and a take may start on its own,
     * unless the activity is already destroyed.
     */
    @Override
    public void onGuideConfirmed() {
        if (isDestroy()) {
            return;
        }
        updateControls(true);
        tryAutoRecord();
    }

    /**
     * If the scroll state turns to 1 while recording, a synthetic ACTION_CANCEL dated 300 ms back
     * is fed to the pager, so the swipe is dropped and the take goes on. Without a recording, the
     * record button is disabled and the widget reset. State 0 enables the button again and retries
     * auto-recording.
     */
    @Override
    public void onPageScrollStateChanged(int type) {
        super.onPageScrollStateChanged(type);
        if (type == 1) {
            if (recorder.isRecording()) {
                long eventTime = SystemClock.uptimeMillis();
                MotionEvent cancelEvent = MotionEvent.obtain(
                        eventTime - 300,
                        eventTime,
                        MotionEvent.ACTION_CANCEL, 10.0f, 10.0f, 0);
                viewPager.onTouchEvent(cancelEvent);
            } else {
                recorder.disableRecordButton();
                recorder.reset();
            }
        } else if (type == 0) {
            recorder.enableRecordButton();
            tryAutoRecord();
        }
    }

    /**
     * A running take blocks any guide on top of it, besides the base class rules.
     */
    @Override
    protected boolean canShowGuide() {
        if (recorder.isRecording()) {
            return false;
        }
        return super.canShowGuide();
    }

    /**
     * A swipe or the dictionary dialog holds the page, so no recording starts by itself.
     */
    private boolean isBusy() {
        return isScrolling() || isDictionaryShowing();
    }

    /**
     * Sets the widget to record mode only when no guide is blocked, no swipe or dictionary is
     * active, and the page needs recording. The second argument is passed as the fixed value 2.
     */
    protected void tryAutoRecord() {
        if (!canShowGuide()) {
            return;
        }
        if (!isBusy() && getCurrentPage().needRecord()) {
            recorder.setRecordMode(isAutoPlay(), 2);
        }
    }

    /**
     * A new page clears the auto-stopped mark. On the page for which isCurrentPageLoaded holds,
     * once loading finishes, completion is checked again, and the last page is redrawn on success
     * or failure alike while a product is loaded.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        autoStopped = false;
        updateControls(true);
        if (isCurrentPageLoaded() && productManager.isLoadFinished()) {
            productManager.checkCompletion(bookId, productId, new ProductManager.CompletionCallback() {
                @Override
                public void onCompletionChecked(LearnStatistics statistics) {
                    if (productManager.getCurrentProduct() != null) {
                        refreshLastPage();
                    }
                }

                @Override
                public void onCompletionFailed(String error) {
                    if (productManager.getCurrentProduct() != null) {
                        refreshLastPage();
                    }
                }
            });
        }
    }

    /**
     * The page for which isCurrentPageLoaded holds shows nothing extra until loading finishes.
     * After that it hides the recorder and shows share or submit by published. Any other page
     * hides both buttons and shows the recorder only if the page needs recording. It also points
     * the widget's own-audio playback at the page and shows its stored evaluation, if there is
     * one.
     */
    @Override
    public void updateControls(boolean animate) {
        super.updateControls(animate);
        if (isCurrentPageLoaded() && !productManager.isLoadFinished()) {
            return;
        }

        if (isCurrentPageLoaded()) {
            setViewVisible(recorder, false, animate);
            setViewVisible(shareButton, published, animate);
            setViewVisible(submitButton, !published, animate);
            initSwingAnimation();
        } else {
            BookPage page = getCurrentPage();
            boolean canRecord = page.needRecord();

            setViewVisible(recorder, canRecord, animate);
            recorder.playSelfAudio(getRecordId(), getBookId());
            setViewVisible(shareButton, false, false);
            setViewVisible(submitButton, false, false);
            updateRecordButtons(true);

            boolean hasResult = page.getRecordEvaluation() == null ? false : true;
            EvaluationResult result = page.getRecordEvaluation();
            recorder.showScore(hasResult, result, page.hasAudio(), animate);
        }
    }

    /**
     * Sets the label and the click action for whichever button is visible. Unpublished work shows
     * contest submit, share-and-publish or publish. A contest click asks for confirmation before
     * submitting. Published work gets a share prompt instead.
     */
    public void initSwingAnimation() {
        if (!published) {
            int submitResId = trackPageTurn() ? R.string.read_share_and_publish : R.string.read_publish;
            submitButton.setText(isContest ? R.string.read_submit_work : submitResId);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (isContest) {
                        SDAlertDlg dlg = SDAlertDlg.show(getString(R.string.contest_submit_title), getString(R.string.contest_submit_content),
                                PictureBookPagesReadingActivity.this, new SDAlertDlg.OnResultListener() {
                                    @Override
                                    public void onResult(boolean confirmOrCancel) {
                                        if (confirmOrCancel) {
                                            publishContest();
                                        }
                                    }
                                });
                        if (dlg != null) {
                            dlg.setConfirmText(getString(R.string.confirm));
                            dlg.setCancelText(getString(R.string.cancel));
                        }
                    } else {
                        ShareReport.reportEvent(PictureBookPagesReadingActivity.this, "Book_Record", "发布按钮点击");//记录入口
                        shareAndPublish();
                    }
                }
            });
        } else {
            shareButton.setText(R.string.share_to_get_seashell);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    shareToWeChat(getString(R.string.read_product_share_promt));
                }
            });
        }
    }

    /**
     * Lets the widget show or hide its own views with the activity's shared visibility animation.
     */
    @Override
    public void onViewOp(View view, boolean show, boolean animate) {
        setViewVisible(view, show, animate);
    }

    /**
     * Turns the page's original narration on or off at the widget's request.
     */
    @Override
    public void onOriginAudioToggled(boolean hasChecked) {
        startPageAudio(hasChecked);
    }

    /**
     * The original audio pauses while the dictionary dialog is open and resumes once it closes.
     */
    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);

        if (event.getType() == DictionaryEvent.KEventDismissDictionaryDlg) {
            recorder.playOriginIfReady();
        } else if (event.getType() == DictionaryEvent.KEventShowDictionaryDlg) {
            recorder.pauseOriginIfPlaying();
        }
    }

    /**
     * The base class sees the work as complete only once it is published.
     */
    @Override
    public boolean isCompleted() {
        return published;
    }

    /**
     * After publishing, it opens the finished work in the reading screen, using the book's screen
     * type and vertical by default. Before that it jumps back to the first page.
     */
    @Override
    public void onListenClick() {
        if (published) {
            ShareReport.reportEvent(this, "Book_Record", "重听完成作品按钮点击");//记录入口
            BookInfo.ScreenType screenType = BookInfo.ScreenType.Vertical;
            if (product != null && product.getBook() != null) {
                screenType = product.getBook().getScreen();
            }
            ReadingPagesBaseActivity.openReadingPagesAt(this, productId, screenType, productType);
        } else {
            viewPager.setCurrentItem(0);
        }
    }
}
