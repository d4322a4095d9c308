/*
 * Runs the account settings screen: it shows the signed-in user's avatar, nickname, birthday,
 * phone number, app version and vibration preference, and sends taps to editors, sharing, store
 * rating, app updates and logout. initData reads the account and starts a version check with this
 * activity as its callback; getViews binds the widgets, which initViews then fills and
 * registerListeners wires. The update state in updateInfo and hasNewVersion is seeded from the
 * cache in initData, can be replaced by onCheckFinished, and is read by the update row's tap.
 * Birthdays move between the account in seconds and the screen or picker in milliseconds.
 */
package com.alvevel.reading.app.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.ModifyBirthdayTask;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.SDDatePickerDlg;
import cn.cydevex.util.AppInfo;
import cn.cydevex.util.NetworkUtil;
import cn.cydevex.util.TimeUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.share.ShareUrl;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.common.track.VersionChecker;
import cn.obvalia.talk.ui.avatar.AvatarPickActivity;
import cn.obvalia.talk.ui.dialog.NoTitleAlert;
import cn.obvalia.talk.ui.my.account.ModifyNickNameActivity;
import cn.obvalia.talk.ui.my.account.ModifyPasswordActivity;
import cn.obvalia.talk.ui.my.account.ModifyPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.AppUpdater;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.ui.parentcontrol.ParentControlMainActivity;
import com.alvevel.reading.util.ActivityUtils;

import java.util.Calendar;

/**
 * Implements the date-picker listener and the version callback so that a picked birthday and the
 * version-check result both come back to this screen.
 */
public class SettingsActivity extends AvatarPickActivity implements SDDatePickerDlg.OnDatePickedListener, VersionChecker.VersionCallback {

    /**
     * Taken from the "extra_code" intent extra; when it is non-empty, share() builds the link from
     * the URL template that also carries the code.
     */
    private String code;

    private ImageView avatarView;

    private ViewGroup avatarLayout;
    private TextView userNameView;
    private ViewGroup userNameLayout;
    private TextView birthdayView;
    private ViewGroup birthdayLayout;
    private TextView goRateView;
    private TextView shareToFriendView;
    private ViewGroup updateLayout;
    private TextView versionView;
    private TextView logoutView;
    private TextView phoneNumberView;
    private RadioButton vibrateCheckBox;
    private TextView clearImView;
    private TextView modifyPwdView;
    private TextView parentControlView;
    private TextView channelView;

    private ViewGroup juniorAppLayout;

    /**
     * updateInfo and hasNewVersion together decide what the update row's tap does; onCheckFinished
     * can overwrite both after a fresh check.
     */
    private AppUpdater updateManager;
    private VersionChecker.VersionInfo updateInfo;
    private boolean hasNewVersion;

    private AccountManager account;

    /**
     * Counts taps on the channel label; resetClickCountTask sets it back to zero once taps stop
     * for two seconds.
     */
    private int clickCount;
    private Runnable resetClickCountTask = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }

    };

    /**
     * Opens the screen through the router with the code in the "code" parameter; if no Activity
     * can be resolved from the context, it returns without opening anything.
     */
    public static void openByRoute(Context context, String code) {
        Activity activity = ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }

        Params params = new Params();
        params.put("code", code);
        Router.getInstance().open(activity, "/app/setting", params);
    }

    /**
     * Opens the screen directly, passing the code in the same "extra_code" extra that initData
     * reads.
     */
    public static void start(Activity activity, String code) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("extra_code", code);
        activity.startActivity(intent);
    }

    /**
     * Always returns true. The callback is registered before checkVersion, so a result that
     * arrives during the call still reaches onCheckFinished.
     */
    @Override
    protected boolean initData() {
        super.initData();
        account = AppComponents.getAccountManager();
        code = getIntent().getStringExtra("extra_code");

        VersionChecker checker = VersionChecker.getInstance();
        updateManager = AppUpdater.getInstance();
        checker.setCallback(this);
        checker.checkVersion();

        // hasNewVersion starts true only when cached version info exists and the checker already
        // reports that an update is possible.
        updateInfo = VersionChecker.VersionInfo.loadFromCache();
        hasNewVersion =
                updateInfo != null && checker.canUpdate;

        return true;
    }

    /**
     * Ignores a null result; otherwise the cropped picture is shown rounded in the avatar slot.
     */
    @Override
    protected void onPictureCropped(Bitmap bmp) {
        if (null != bmp) {
            avatarView.setImageBitmap(DrawableLoader.getRoundedBitmap(bmp, true));
        }
    }

    /**
     * Must run before initViews and registerListeners, which use every field assigned here.
     */
    @Override
    protected void getViews() {
        juniorAppLayout = (ViewGroup) findViewById(R.id.vgPalFishJunior);
        avatarView = (ImageView) findViewById(R.id.imvAvatar);
        avatarLayout = (ViewGroup) findViewById(R.id.vgAvatar);
        userNameView = (TextView) findViewById(R.id.tvUserName);
        userNameLayout = (ViewGroup) findViewById(R.id.vgUserName);
        birthdayView = (TextView) findViewById(R.id.tvBirthDay);
        birthdayLayout = (ViewGroup) findViewById(R.id.vgBirthday);
        goRateView = (TextView) findViewById(R.id.tvGoRate);
        shareToFriendView = (TextView) findViewById(R.id.tvShareToFriend);
        updateLayout = (ViewGroup) findViewById(R.id.vgUpdate);
        versionView = (TextView) findViewById(R.id.tvVersion);
        logoutView = (TextView) findViewById(R.id.tvLogout);
        phoneNumberView = (TextView) findViewById(R.id.tvPhoneNumber);
        clearImView = (TextView) findViewById(R.id.tvClearIm);
        modifyPwdView = (TextView) findViewById(R.id.tvModifyPwd);
        parentControlView = (TextView) findViewById(R.id.tvClassParentControl);
        vibrateCheckBox = (RadioButton) findViewById(R.id.rbVibrate);
        channelView = (TextView) findViewById(R.id.tvChannel);
    }

    @Override
    protected void initViews() {
        // Copies the field into a local and fills the avatar, nickname and version from the
        // current account and app info.
        mNavBar.setLeftText(getString(R.string.settings));
        AccountManager account = this.account;
        AppComponents.getImageLoader().display(
                account.getAvatar(), avatarView, 0);
        userNameView.setText(account.getUserName());

        versionView.setText(AppInfo.getVersionName(TalkApplication.getInstance()));

        refreshBirthday();
        refreshPhoneNumber();

        // Hides the junior-app row when the stored channel equals one specific name.
        if (AppComponents.getPrefsManager().getChannel().equals("vivo")) {
            juniorAppLayout.setVisibility(View.GONE);
        }
        // Vibration defaults to on when the "vibrate_settings" key has never been written.
        vibrateCheckBox.setChecked(AppComponents.getPrefs().getBoolean( "vibrate_settings", true));

        // The "new" marker reflects the checker's state at the moment the views are filled; a
        // later onCheckFinished does not change it.
        if (VersionChecker.getInstance().canUpdate) {
            findViewById(R.id.ivNew).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivNew).setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the phone number on every resume, so a number changed in the phone editor shows up
     * on return. Clears the update badge.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshPhoneNumber();
        AppUpdater.getInstance().clearBadge();
    }

    /**
     * A birthday of 0 means it is unset, which shows the red prompt text. Otherwise the stored
     * seconds are scaled to milliseconds, e.g. 946684800 becomes 946684800000 before formatting
     * with "-" as the separator.
     */
    private void refreshBirthday() {
        long birthday = account.getBirthday();
        if (0 == birthday) {
            birthdayView.setTextColor(getResources().getColor(R.color.main_red));
            birthdayView.setText(R.string.input_birthday);
        } else {
            birthdayView.setTextColor(getResources().getColor(R.color.text_color_supplement));
            birthdayView.setText(TimeUtil.formatTime(birthday * 1000L, "-"));
        }
    }

    /**
     * Shows the bind-phone prompt when the phone is null or empty, and the number itself
     * otherwise.
     */
    private void refreshPhoneNumber() {
        if (TextUtils.isEmpty(account.getPhone())) {
            phoneNumberView.setText(getString(R.string.bind_phone_number_title));
        } else {
            phoneNumberView.setText(account.getPhone());
        }
    }

    @Override
    protected void registerListeners() {
        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(TalkApplication.getInstance(), "Set_Page", "头像点击");
                selectPicture();
            }
        });

        userNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(TalkApplication.getInstance(), "Set_Page", "用户名点击");
                // Request code 1 is what onActivityResult checks before it reloads the nickname.
                ModifyNickNameActivity.routeToModifyNickName(SettingsActivity.this, 1);
            }
        });

        modifyPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ModifyPasswordActivity.routeToModifyPassword(SettingsActivity.this);
            }
        });

        birthdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(TalkApplication.getInstance(), "Set_Page", "生日点击");
                showBirthdayPicker();
            }
        });

        goRateView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(TalkApplication.getInstance(), "Set_Page", "去评价点击");
                gotoMarket();
            }
        });

        shareToFriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(TalkApplication.getInstance(), "Set_Page", "分享给好友点击");
                share();
            }
        });

        // An ongoing download takes priority over offering a new version. Only a confirmed dialog
        // starts the update from updateInfo.url.
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (updateManager.isDownloading()) {
                    ToastUtil.showToast(R.string.downloading);
                } else if (hasNewVersion) {
                    updateManager.showUpdateDialog(
                            SettingsActivity.this, updateInfo, new SDAlertDlg.OnAlertDlgClicked() {
                                @Override
                                public void onAlertDlgClicked(boolean isOK) {
                                    if (isOK) {
                                        updateManager.update(updateInfo.url);
                                    }
                                }
                            });
                } else {
                    ToastUtil.showToast(R.string.latest_version);
                }
            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(TalkApplication.getInstance(), "Set_Page", "退出登录点击");
                logout();
            }
        });
        // Off Wi-Fi, only the mobile-data tip is shown. On Wi-Fi, whether the download starts
        // depends on the channel check and on no download already running.
        juniorAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (NetworkUtil.isWifi(SettingsActivity.this)) {
                    if (isNotYidongChannel()) {
                            if (updateManager.isDownloading()) {
                                ToastUtil.showToast(R.string.downloading);
                            } else {
                                updateManager.startDownload("https://downloads.example/app/android/junior.apk");
                            }
                    } else {
                        NetworkUtil.showWifiTip(SettingsActivity.this);
                    }
                } else {
                    NetworkUtil.showMobileTip(SettingsActivity.this);
                }
            }
        });

        // Passes the current phone, which may be empty, to the phone editor.
        findViewById(R.id.vgPhoneNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ModifyPhoneNumberActivity.navigateWithOldPhone(SettingsActivity.this, account.getPhone());
            }
        });

        findViewById(R.id.tvUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                NoTitleAlert.show(SettingsActivity.this,
                        getString(R.string.upload_picture_book_address), null).setCancelVisible(false)
                        .setConfirmText(getString(R.string.dialog_button_i_see));
            }
        });

        // Flips the stored preference rather than reading the button's own state, then sets the
        // button to match; with the default of true, the first tap ever stores false.
        vibrateCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (AppComponents.getPrefs().getBoolean("vibrate_settings", true)) {
                    AppComponents.getPrefs().edit().putBoolean("vibrate_settings", false).apply();
                    vibrateCheckBox.setChecked(false);
                } else {
                    AppComponents.getPrefs().edit().putBoolean("vibrate_settings", true).apply();
                    vibrateCheckBox.setChecked(true);
                }
            }
        });

        // The cache is cleared with the argument 60 only when the confirm button is chosen; other
        // actions do nothing.
        clearImView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                NoTitleAlert.show(SettingsActivity.this, getString(R.string.clean_message_cache_tip),
                        new NoTitleAlert.NoTitleAlertListener() {
                    @Override
                    public void onAction(NoTitleAlert.ButtonAction action) {
                        if (action == NoTitleAlert.ButtonAction.kConfirm) {
                            AppComponents.getChatManager().clearCache(60);
                        }
                    }
                });
            }
        });

        // eight quick taps on the channel label show the channel name
        channelView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Each tap re-arms the two-second reset, so the taps must follow each other within
                // two seconds. Only the eighth tap shows the channel; a ninth does not, because
                // the check is for equality, and the toast cannot appear again until the count
                // resets.
                ++clickCount;
                if (8 == clickCount) {
                    ToastUtil.showChannel(AppComponents.getPrefsManager().getChannel());
                }

                channelView.removeCallbacks(resetClickCountTask);
                channelView.postDelayed(resetClickCountTask, 2000);
            }
        });

        parentControlView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ParentControlMainActivity.openParentControlRoute(SettingsActivity.this);
            }
        });
    }

    /**
     * Returns false only when the stored channel is exactly "yidong".
     */
    private boolean isNotYidongChannel() {
        return !AppComponents.getPrefsManager().getChannel().equals("yidong");
    }

    /**
     * Only a requested check that found an update changes state: hasNewVersion becomes true and
     * the new info replaces the cached copy. Failures or "no update" leave the cached values as
     * they were.
     */
    @Override
    public void onCheckFinished(boolean requested, boolean canUpdate, VersionChecker.VersionInfo versionInfo, String errorMsg) {
        if (requested && canUpdate) {
            hasNewVersion = true;
            updateInfo = versionInfo;
            updateInfo.saveToCache();
        }
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }

    /**
     * Any non-OK result is ignored. Request code 1 comes from the nickname editor, so on success
     * the displayed name is reloaded from the account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK != resultCode) {
            return;
        }

        // 1 is the request code used when opening the nickname editor
        if (requestCode == 1) {
            userNameView.setText(account.getUserName());
        }
    }

    /**
     * Preselects the stored birthday, or today when it is unset. The seconds are scaled to
     * milliseconds for Calendar, whose month is zero-based, e.g. 0 for January.
     */
    private void showBirthdayPicker() {
        long tm = account.getBirthday();
        if (0 == tm) {
            tm = System.currentTimeMillis() / 1000;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tm * 1000L);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        SDDatePickerDlg picker = new SDDatePickerDlg(
                SettingsActivity.this, year, month, day,
                this);
        // Dates after now cannot be picked.
        picker.getDatePicker()
                .setMaxDate(System.currentTimeMillis());
        picker.show();
    }

    @Override
    public void onDatePicked(int year, int month, int day, long tm) {
        LoadingDialog.show(this);
        account.getApi().updateBirthday(tm / 1000, new ModifyBirthdayTask.BirthdayCallback() {
            @Override
            public void onResult(boolean succ, String err) {
                LoadingDialog.dismiss(SettingsActivity.this);
                if (succ) {
                    refreshBirthday();
                } else {
                    ToastUtil.showToast(err);
                }
            }
        });
    }

    /**
     * Opens the store page for this package through a market: URI; if no app can handle it, a
     * toast replaces the crash.
     */
    private void gotoMarket() {
        try {
            String pkg = TalkApplication.getInstance().getPackageName();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(R.string.market_not_exist);
        }
    }

    /**
     * Chooses one of two URL templates. Without a code the uid alone is formatted in, and with a
     * code both uid and code are, e.g. uid 42 and code "AB" fill the two placeholders in that
     * order. The app logo bitmap is used as the card image.
     */
    private void share() {
        ShareBuilder shareBldr = new ShareBuilder(this);
        String cardTitle = getString(R.string.share);
        long uid = AppComponents.getAccountManager().getUid();
        shareBldr.setShareInfo("点我！立即免费领取示例绘本VIP会员！",
                "有声英文绘本讲解，睡前故事小帮手，孩子的英文秀场",
                TextUtils.isEmpty(code) ? String.format(ShareUrl.kSharePictureBookApp.getUrl(), uid) : String.format(ShareUrl.kSharePictureBookAppWithCode.getUrl(), uid, code),
                ((BitmapDrawable) getResources().getDrawable(R.drawable.img_app_logo)).getBitmap(),
                null);
        shareBldr.show(cardTitle, false);

    }

    private void logout() {
        // MainActivity answers the logout (kLoggedOut): it closes every screen and opens the
        // landing page.
        account.logout();
    }
}
