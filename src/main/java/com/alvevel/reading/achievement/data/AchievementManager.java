/*
 * Keeps the signed-in user's growth state in a lazily created singleton and turns server replies
 * into alerts. That state is experience, flower and level info, a pending exchange commodity and
 * VIP fields. requestExpGain fetches it and stores it through the setters, which post ExpChanged
 * and FlowerChanged on the default EventBus. It also records the caller's location and reports a
 * delta type. showPendingRewards later reads the stored state, picks one alert and zeroes the
 * action and deltas. openBox, fetchDailyAwards and getDailyAward are one-shot requests that answer
 * through callbacks.
 */
package com.alvevel.reading.achievement.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.SpannableString;

import cn.cydevex.EnumValue;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.ui.AchieveGetAlert;
import com.alvevel.reading.achievement.ui.CommodityTopicListActivity;
import com.alvevel.reading.achievement.ui.ExchangePromptAlert;
import com.alvevel.reading.achievement.ui.ExpOpenBoxView;
import com.alvevel.reading.achievement.ui.ExperienceGetAlert;
import com.alvevel.reading.achievement.ui.LevelUpgradeAlert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementManager implements AccountManager.LoginStateListener {

    /**
     * Event kinds posted inside an EnumValue. In the shown code only ExpChanged and FlowerChanged,
     * each with the new info as value, and PieceGot, with no value, are posted.
     */
    public enum ExpEventType {
        ExpChanged,
        PieceGot,
        FlowerChanged,
        ExchangeCommodity,
        ShareCommodity,
        ExchangeSucc
    }

    /**
     * Set by the first getInstance call and never cleared.
     */
    private static AchievementManager instance;

    /**
     * Location passed to the last successful experience request; showPendingRewards hands it to
     * showOpenBox and on to the box-open request.
     */
    private int pendingLocation;
    private boolean isVip;
    /**
     * VIP flags and promote text from the last experience reply's ext, passed unchanged to every
     * ExperienceGetAlert.
     */
    private boolean isShowVip;
    private String vipPromoteText;
    private ExpInfo expInfo;
    private LevelInfo flowerInfo;
    private UserLevel levelInfo;
    /**
     * Set only when a reply's action is 4; the action 4 branch of showPendingRewards shows it and
     * then clears it to null.
     */
    private Commodity exchangeCommodity;
    private String exchangePrompt;

    /**
     * Starts with empty info objects, so the getters and showPendingRewards have something to read
     * before the first fetch, and registers for login changes.
     */
    private AchievementManager() {
        expInfo = new ExpInfo();
        flowerInfo = new LevelInfo();
        levelInfo = new UserLevel();
        pendingLocation = 0;
        AppComponents.getAccountManager().addLoginStateListener(this);
    }

    @Override
    public void onLoginStateChanged() {
        // Only the experience info is reset; flower and level info, the pending commodity and the
        // VIP fields stay from the previous account until the next fetch.
        expInfo = new ExpInfo();
    }

    public static AchievementManager getInstance() {
        if (instance == null) {
            instance = new AchievementManager();
        }
        return instance;
    }

    /** getInstance under the name the Kotlin callers use. */
    public static AchievementManager instance() {
        return getInstance();
    }

    /**
     * An argument equal to the stored info, by ExpInfo.equals, is ignored, so no duplicate
     * ExpChanged is posted. Otherwise a zero action or delta is taken from the stored info, so a
     * pending action survives a reply without one. For example, stored action 1 and new action 0
     * keeps 1. The argument must be non-null and is itself changed and kept.
     */
    public void setExpInfo(ExpInfo expInfo) {
        if (this.expInfo != null && this.expInfo.equals(expInfo)) {
            return;
        }

        if (expInfo.getAction() == 0) {
            expInfo.setAction(this.expInfo.getAction());
        }

        if (expInfo.getDelta() == 0) {
            expInfo.setDelta(this.expInfo.getDelta());
        }

        this.expInfo = expInfo;
        EnumValue enumValue = new EnumValue(ExpEventType.ExpChanged);
        enumValue.setValue(expInfo);
        de.greenrobot.event.EventBus.getDefault().post(enumValue);
    }

    /**
     * Same pattern as setExpInfo, but only the delta is carried over. The null check guards only
     * the equality test, so the argument must be non-null for getDelta.
     */
    private void setFlowerInfo(LevelInfo levelInfo) {
        if (levelInfo != null && levelInfo.equals(flowerInfo)) {
            return;
        }

        if (levelInfo.getDelta() == 0) {
            levelInfo.setDelta(flowerInfo.getDelta());
        }

        flowerInfo = levelInfo;
        EnumValue enumValue = new EnumValue(ExpEventType.FlowerChanged);
        enumValue.setValue(levelInfo);
        de.greenrobot.event.EventBus.getDefault().post(enumValue);
    }

    /**
     * Stored without comparison or event; read only by the level-upgrade branch of
     * showPendingRewards.
     */
    private void setLevelInfo(UserLevel levelInfo) {
        this.levelInfo = levelInfo;
    }

    public ExpInfo getExpInfo() {
        return this.expInfo;
    }

    public LevelInfo getFlowerInfo() {
        return this.flowerInfo;
    }

    public interface DeltaListener {
        void onDelta(int delta);
    }

    public interface CommentSignCallback {
        void onResult(boolean needComment, boolean todaySign);
    }

    /**
     * The overloads differ only in what they pass to requestExpGain: location defaults to 0, and
     * from is 1 only in fetchExpFromSource.
     */
    public void fetchExp(final DeltaListener listener) {
        fetchExp(listener, 0);
    }

    public void fetchExp(final DeltaListener listener, int location) {
        requestExpGain(listener, null, location, 0);
    }

    public void fetchExp(final DeltaListener listener, CommentSignCallback callback) {
        requestExpGain(listener, callback, 0, 0);
    }

    public void fetchExpFromSource(final DeltaListener listener) {
        requestExpGain(listener, null, 0, 1);
    }

    /**
     * Sends version 4 and the given from value. On success it stores experience, flower and level
     * info, the action-4 commodity and the VIP fields, then calls listener and callback. On
     * failure neither is called. An exception anywhere in the success path is logged and skips
     * every later step. For example, a reply without ent throws on optJSONObject("info") before
     * anything is stored.
     */
    public void requestExpGain(final DeltaListener listener, final CommentSignCallback callback, final int location, int from) {
        JSONObject params = new JSONObject();
        try {
            params.put("version", 4);
            params.put("from", from);
        } catch (JSONException ignore) {
        }
        ApiHelper.sendRequest("/base/growthsystem/experience/get", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // Set before parsing, so it changes even when parsing then fails.
                    pendingLocation = location;
                    try {
                        final ExpInfo info = new ExpInfo();
                        JSONObject infoJson = task.result.data.optJSONObject("ent").optJSONObject("info");
                        info.parseJson(infoJson);
                        setExpInfo(info);

                        JSONObject ext = task.result.data.optJSONObject("ext");
                        JSONObject jsonFlowerInfo = null;
                        // A missing ext or flowerinfo passes null to parseJson.
                        jsonFlowerInfo = ext == null ? null : ext.optJSONObject("flowerinfo");
                        LevelInfo flowerInfo = new LevelInfo();
                        flowerInfo.parseJson(jsonFlowerInfo);
                        setFlowerInfo(flowerInfo);

                        JSONObject jsonLevelInfo = null;
                        jsonLevelInfo = ext == null ? null : ext.optJSONObject("levelinfo");
                        UserLevel levelInfo = new UserLevel();
                        levelInfo.parseJson(jsonLevelInfo);
                        setLevelInfo(levelInfo);

                        // The commodity's parse dereferences its argument, so a missing ext or
                        // commodityinfo throws here and ends the handler in the catch below,
                        // before the VIP fields and callbacks.
                        if (info.getAction() == 4) {
                            JSONObject commodityObject = null;
                            if (ext != null) {
                                commodityObject = ext.optJSONObject("commodityinfo");
                            }
                            exchangeCommodity = new Commodity();
                            exchangeCommodity.parse(commodityObject);
                            exchangePrompt = info.getText();
                        }

                        // The default promote text applies only when ext is missing; with ext
                        // present but no key, optString's empty default is used.
                        isVip = ext == null ? false : ext.optBoolean("isvip");
                        isShowVip = ext == null ? false : ext.optBoolean("isshowvip");
                        vipPromoteText = ext == null ? "升级VIP 智能纠音" : ext.optString("vippromotetext");

                        // 2: box to open, 1: plain gain, 0: nothing gained
                        int deltaType = 2;
                        // Reads the stored expInfo, so a zero action replaced by setExpInfo
                        // counts, and the flowerInfo field rather than the local that shadows it.
                        // Actions 1 and 5 keep 2. Actions 2, 3 and 4 give 0. Any other action
                        // gives 1 only when a delta is positive. For example, action 0, exp delta
                        // 0 and flower delta 5 gives 1, while action 3 with delta 10 gives 0.
                        if (expInfo.getAction() != 1 && expInfo.getAction() != 5) {
                            deltaType = expInfo.getAction() != 3 && expInfo.getAction() != 4 && expInfo.getAction() != 2
                                    && (expInfo.getDelta() > 0 || AchievementManager.this.flowerInfo.getDelta() > 0) ? 1 : 0;
                        }
                        if (listener != null) {
                            listener.onDelta(deltaType);
                        }

                        if (callback != null) {
                            boolean dailyComment = false;
                            boolean todaySign = false;

                            // Each flag is false when ext or its key is missing.
                            dailyComment = ext == null ? false : ext.optBoolean("needcomment", false);
                            todaySign = ext == null ? false : ext.optBoolean("istodaysign", false);

                            callback.onResult(dailyComment, todaySign);
                        }
                    } catch (Exception e) {
                        Logger.error("exception:" + e.getMessage());
                    }
                }
            }
        });
    }

    public void showPendingRewards(Activity activity) {
        showPendingRewards(activity, false);
    }

    /**
     * Shows at most one alert, chosen by the stored action, and does nothing for a destroyed
     * activity. Afterwards it zeroes the action and both deltas so the same gain or box is not
     * shown again.
     */
    public void showPendingRewards(final Activity activity, boolean isFullExpView) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // Copied into locals so the branch logic uses the values as they were before the reset at
        // the end.
        int location = pendingLocation;
        int action = expInfo.getAction();
        long delta = expInfo.getDelta();
        long flowerDelta = flowerInfo.getDelta();
        // A full experience view shows a pending commodity whatever the action. Any other view
        // turns action 4 into -1, which falls to the plain gain branch and leaves the commodity
        // pending for a later full view.
        if (isFullExpView) {
            if (exchangeCommodity != null) {
                action = 4;
            }
        } else {
            if (action == 4) {
                action = -1;
            }
        }
        if (action == 0) {
            showFlowerShellGain(activity, delta, flowerDelta, expInfo.getText());
        } else if (action == 1) {
            showOpenBox(activity, location, 1);
        } else if (action == 2) {
            // The alert is shown whether or not the load succeeded and gets the URL, not the
            // bitmap; it runs after the reset, which leaves text and level info untouched.
            AppComponents.getImageLoader()
                    .loadBitmapAsync(levelInfo.getOrigin(), new ImageLoader.LoadCompleteListener() {
                        @Override
                        public void onLoadComplete(boolean success, Bitmap bitmap, String url) {
                            LevelUpgradeAlert.show(activity, expInfo.getText(), levelInfo.getOrigin());
                        }
                    });
        } else if (action == 3) {
            // The gain alert shows at once; the achievement alert follows 3000 ms later on the
            // calling thread's Looper and is skipped if the activity was destroyed meanwhile.
            showFlowerShellGain(activity, delta, flowerDelta, "");

            // Captured now because a fetch during the delay replaces expInfo through setExpInfo.
            final String alertText = expInfo.getText();
            final String alertUrl = expInfo.getUrl();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BaseActivity.isDestroy(activity)) {
                        return;
                    }
                    AchieveGetAlert.show(activity, alertText, alertUrl, new AchieveGetAlert.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if (activity != null) {
                                ShareReport.reportEvent(activity, "Book_Read", "查看我的成就");
                                CommodityTopicListActivity.start(activity, AppComponents.getAccountManager().getUid());
                            }
                        }
                    });
                }
            }, 3000);
        } else if (action == 4) {
            // Clearing right after showing lets the prompt appear once per exchange.
            ExchangePromptAlert.show(activity, exchangeCommodity, exchangePrompt);
            exchangeCommodity = null;
            exchangePrompt = "";
        } else if (action == 5) {
            // Action 5 opens the box view of type 2; action 1 uses type 1.
            showOpenBox(activity, location, 2);
        } else {
            // Reached by any other action, including -1 from a downgraded exchange, and shows only
            // the plain gain.
            showFlowerShellGain(activity, delta, flowerDelta, "");
        }

        // Only action and deltas are reset; text, url and level info stay for the delayed and
        // async alerts that still read them.
        expInfo.setDelta(0L);
        expInfo.setAction(0);
        flowerInfo.setDelta(0L);
    }

    /**
     * Does nothing if a box view is already showing or create returns null. A tap sends the
     * box-open request with the location saved by the last fetch. The reply fills the dialog or,
     * on error -1, dismisses it and toasts the message.
     */
    private void showOpenBox(Activity activity, int location, int type) {
        if (ExpOpenBoxView.isShowing(activity)) {
            return;
        }

        final ExpOpenBoxView dialog = ExpOpenBoxView.create(activity, type);
        if (dialog == null) {
            return;
        }
        dialog.setOnBoxClickListener(new ExpOpenBoxView.OnBoxClickListener() {
            @Override
            public void onBoxOpen() {
                ShareReport.reportEvent(activity, "Main_Page", "完成任务打开宝箱点击");
                getInstance().openBox(location, new BoxOpenCallback() {
                    @Override
                    public void onSuccess(String url, String text) {
                        dialog.setContent(url, text);
                        ShareReport.reportEvent(activity, "Main_Page", "宝箱打开弹窗弹出");
                    }

                    @Override
                    public void onError(String error) {
                        dialog.dismiss();
                        ToastUtil.show(error);
                    }
                });
            }
        });
    }

    /**
     * Picks the alert by which counts are positive; with neither positive nothing is shown. With
     * both, each number in the formatted text is enlarged to 32 dp.
     */
    private void showFlowerShellGain(Activity activity, long shellCount, long flowerCount, String achievementText) {
        if (shellCount > 0 && flowerCount > 0) {
            String shellCountStr = String.valueOf(shellCount);
            String flowerCountStr = String.valueOf(flowerCount);
            String text = activity.getString(R.string.class_homework_flower_and_shell_count,
                    shellCount,
                    flowerCount);
            // The shell number is taken at its first match and the flower number after it, which
            // assumes the format puts shell first. With equal counts, for example 5 and 5,
            // lastIndexOf finds the second 5. With different counts the search starts after the
            // shell number, so digits inside it are skipped.
            int firstIndex = text.indexOf(shellCountStr);
            SpannableString shellCountSpan = SpanUtils.applySize(firstIndex, shellCountStr.length(), text, DisplayUtil.dpToPx(32, activity));
            int lastIndex = text.lastIndexOf(flowerCountStr);
            if (shellCount != flowerCount) {
                lastIndex = text.indexOf(flowerCountStr, firstIndex + shellCountStr.length());
            }
            SpannableString flowerCountSpan = SpanUtils.applySize(lastIndex, flowerCountStr.length(), shellCountSpan, DisplayUtil.dpToPx(32, activity));
            // Count 0 with the spanned text; every branch passes the VIP fields from the last
            // fetch.
            ExperienceGetAlert.show(activity, 0, flowerCountSpan, R.drawable.image_shell_and_flower, isVip, isShowVip, vipPromoteText);
        } else if (shellCount > 0 ) {
            // Only the shell-only alert carries the achievement text; the flower-only alert passes
            // null.
            ExperienceGetAlert.show(activity, shellCount, achievementText, R.drawable.img_seashell_popup, isVip, isShowVip, vipPromoteText);
        } else if (flowerCount > 0) {
            ExperienceGetAlert.show(activity, flowerCount, null, R.drawable.image_flower, isVip, isShowVip, vipPromoteText);
        }
    }

    public interface BoxOpenCallback {
        void onSuccess(String url, String text);

        void onError(String error);
    }

    /**
     * Success passes url and text from ent.info to the callback and sends PieceGot. Error code -1
     * goes to onError. Any other error is only toasted and the callback is never called, so a
     * caller's dialog stays open.
     */
    public void openBox(int location, final BoxOpenCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("location", location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHelper.sendRequest("/base/growthsystem/box/open", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    JSONObject info = ent.optJSONObject("info");
                    String url = info.optString("url");
                    String jsonText = info.optString("text");
                    callback.onSuccess(url, jsonText);
                    de.greenrobot.event.EventBus.getDefault().post(new EnumValue(ExpEventType.PieceGot));
                } else if (task.result.errorCode == -1) {
                    callback.onError(task.result.errMsg());
                } else {
                    ToastUtil.show(task.result.errMsg());
                }
            }
        });
    }

    public interface DailyAwardListCallback {
        void onSuccess(@NonNull ArrayList<DailyAward> awards, int selectedIndex);

        void onError(String error);
    }

    public interface DailyAwardGetCallback {
        void onSuccess(@NonNull DailyAward award);

        void onError(String error);
    }

    /**
     * onSuccess is called only when ent holds a non-empty items array and callback is non-null, so
     * other successes are silent. Items the parser returns as null are dropped, so the list can be
     * shorter than items, even empty. todayindex, 0 when missing, is passed unchanged and not
     * adjusted for dropped items.
     */
    public void fetchDailyAwards(final DailyAwardListCallback callback) {
        JSONObject request = new JSONObject();
        ApiHelper.sendRequest("/base/growthsystem/dailyaward/list", request, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    if (ent != null) {
                        JSONArray items = ent.optJSONArray("items");
                        int selectedIndex = ent.optInt("todayindex");
                        if (items != null && items.length() > 0 && callback != null) {
                            ArrayList<DailyAward> awards = new ArrayList<>();
                            for (int i = 0; i < items.length(); i++) {
                                DailyAward award = DailyAward.parser.parse(items.optJSONObject(i));
                                if (award != null) {
                                    awards.add(award);
                                }
                            }
                            callback.onSuccess(awards, selectedIndex);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.result.errMsg());
                    }
                }
            }
        });
    }

    /**
     * A success without ent or with an info the parser rejects calls nothing. The success path
     * calls callback without a null check, so callback must be non-null there, while the error
     * path checks it.
     */
    public void getDailyAward(final DailyAwardGetCallback callback) {
        JSONObject params = new JSONObject();
        ApiHelper.sendRequest("/base/growthsystem/dailyaward/get", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    if (ent != null) {
                        DailyAward award = DailyAward.parser.parse(ent.optJSONObject("info"));
                        if (award != null) {
                            callback.onSuccess(award);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.result.errMsg());
                    }
                }
            }
        });
    }
}
