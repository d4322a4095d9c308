/*
 * Routes a share to one platform and turns that platform's reply into a single onShareReturn call
 * on the caller's listener. Every share path except the in-app one passes through begin. begin
 * announces the chosen platform and, for WeChat and Weibo, checks that the app is installed before
 * storing the listener and platform in the one pending slot. onShareResp and onResponse act only
 * when the slot holds their own platform, clearing it before they report. QQ and Qzone shares
 * never touch the slot; each carries its own listener inside a QQShareListener.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import com.alvevel.reading.R;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * The per-platform share engine (AppComponents.getShareHelper()). Each share call tells the listener
 * which platform was picked, hands the content to WeChat, QQ/Qzone, Weibo or the in-app share
 * screen, and later reports the outcome: WeChat's through onShareResp (WXEntryActivity), Weibo's
 * through onResponse (SinaEntryActivity), QQ's through its IUiListener.
 */
public class ShareHelper {

    /**
     * onShareClick fires from begin before the install check, so a listener can hear a click
     * followed by a failed return when the app is missing.
     */
    public interface ShareListener {
        void onShareClick(ShareConfig.SharePlatform platform);

        void onShareReturn(boolean success, ShareConfig.SharePlatform platform);
    }

    // The share waiting for WeChat's or Weibo's answer; a new share replaces it.
    private ShareListener pendingListener;
    /**
     * Null when no share waits. The answer methods compare against it, so a WeChat answer cannot
     * settle a waiting Weibo share, nor the reverse.
     */
    private ShareConfig.SharePlatform pendingPlatform;

    /**
     * A web page: title, description, link and thumbnail. The in-app platform sends shareObject.
     */
    public void shareContent(ShareConfig.SharePlatform platform, Activity activity, String title,
                             String description, String link, Bitmap thumbnail, String imageUrl,
                             boolean hasTitleAndDesc, ShareItem shareObject, ShareListener listener) {
        // The in-app share skips begin, so onShareClick is not called here and the pending slot is
        // left as it was.
        if (platform == ShareConfig.SharePlatform.kPalfish) {
            PalFishShareActivity.shareWithCallback(activity, shareObject, listener);
            return;
        }
        // mediaUrl is null because a web page card has nothing to play.
        shareMedia(WEB_PAGE, platform, activity, title, description, null, link, thumbnail, imageUrl,
                hasTitleAndDesc, listener);
    }

    /**
     * Music: WeChat plays mediaUrl inside the card that opens link; the other platforms share the
     * link.
     */
    public void shareMusic(ShareConfig.SharePlatform platform, Activity activity, String title,
                           String description, String mediaUrl, String link, Bitmap thumbnail,
                           String imageUrl, boolean hasTitleAndDesc, ShareListener listener) {
        shareMedia(MUSIC, platform, activity, title, description, mediaUrl, link, thumbnail, imageUrl,
                hasTitleAndDesc, listener);
    }

    /**
     * Video: as shareMusic, with a WeChat video card.
     */
    public void shareVideo(ShareConfig.SharePlatform platform, Activity activity, String title,
                           String description, String mediaUrl, String link, Bitmap thumbnail,
                           String imageUrl, boolean hasTitleAndDesc, ShareListener listener) {
        shareMedia(VIDEO, platform, activity, title, description, mediaUrl, link, thumbnail, imageUrl,
                hasTitleAndDesc, listener);
    }

    /**
     * A picture: the bitmap for WeChat (decoded from localImagePath when none is given), the local
     * file for QQ and Weibo.
     */
    public void shareImage(ShareConfig.SharePlatform platform, Activity activity, String title,
                           Bitmap bitmap, String localImagePath, ShareListener listener) {
        // For a missing app, begin has already reported the failure; for a null platform or kAll,
        // the listener hears nothing at all.
        if (!begin(platform, activity, listener)) {
            return;
        }

        switch (platform) {
            case kWeiXin:
            case kWeiXinCircle: {
                Bitmap image = bitmap;
                // A recycled bitmap cannot be drawn, so it counts as absent. Example: with a null
                // bitmap and an empty path, image stays null and the share fails below.
                if ((image == null || image.isRecycled()) && !TextUtils.isEmpty(localImagePath)) {
                    image = BitmapFactory.decodeFile(localImagePath);
                }
                if (image == null) {
                    ToastUtil.show(R.string.share_err);
                    // fail rather than finish, because begin already put this share in the pending
                    // slot and it has to be cleared.
                    fail(platform, listener);
                    return;
                }
                WeChatHelper.getInstance().shareImage(isTimeline(platform), image);
                break;
            }
            case kQQ:
            case kQzone:
                // The boolean picks Qzone over a QQ chat. The outcome comes back through
                // QQShareListener, not through the pending slot.
                TencentShareManager.getInstance().shareImage(activity, platform == ShareConfig.SharePlatform.kQzone,
                        localImagePath, new QQShareListener(platform, listener));
                break;
            case kSina:
                // With hasTitleAndDesc false and a null description, the Weibo text is the title
                // (or null when the title is empty), sent with the file and no link.
                shareToWeibo(platform, activity, title, null, false, null, localImagePath, listener);
                break;
            default:
                // Only kPalfish gets here, since begin has already stopped a null platform and
                // kAll; the listener then hears a failure.
                finish(false, platform, listener);
                break;
        }
    }

    /**
     * A WeChat mini program goes to a WeChat chat; mini programs cannot be posted elsewhere, so the
     * other platforms share as shareContent does: its web page (link), or the in-app share item.
     */
    public void shareMiniProgram(ShareConfig.SharePlatform platform, Activity activity, String title,
                                 String description, String link, Bitmap thumbnail, String imageUrl,
                                 Bitmap miniProgramThumb, WXMiniProgramObject miniProgramObject,
                                 boolean hasTitleAndDesc, ShareItem shareObject, ShareListener listener) {
        // Moments (kWeiXinCircle) also take this branch, so they get the web page card rather than
        // the mini program.
        if (platform != ShareConfig.SharePlatform.kWeiXin) {
            shareContent(platform, activity, title, description, link, thumbnail, imageUrl,
                    hasTitleAndDesc, shareObject, listener);
            return;
        }
        if (!begin(platform, activity, listener)) {
            return;
        }
        // link, thumbnail and imageUrl go unused on this path; the card uses miniProgramThumb.
        WeChatHelper.getInstance().shareMiniProgram(title, description, miniProgramThumb, miniProgramObject);
    }

    /**
     * WeChat's answer to the last WeChat share.
     */
    public void onShareResp(SendMessageToWX.Resp resp) {
        // When a Weibo share or nothing waits, the WeChat answer is dropped and the slot is kept.
        if (pendingPlatform == ShareConfig.SharePlatform.kWeiXin
                || pendingPlatform == ShareConfig.SharePlatform.kWeiXinCircle) {
            // Any code other than ERR_OK, a user cancel included, is reported as a failure.
            answerPending(resp.errCode == BaseResp.ErrCode.ERR_OK);
        }
    }

    /**
     * Weibo's answer to the last Weibo share.
     */
    public void onResponse(BaseResponse response) {
        if (pendingPlatform == ShareConfig.SharePlatform.kSina) {
            answerPending(response.errCode == WBConstants.ErrorCode.ERR_OK);
        }
    }

    // What shareMedia hands WeChat: a web page card, or a card that plays mediaUrl
    private static final int WEB_PAGE = 0;
    private static final int MUSIC = 1;
    private static final int VIDEO = 2;

    private void shareMedia(int kind, ShareConfig.SharePlatform platform, Activity activity,
                            String title, String description, String mediaUrl, String link,
                            Bitmap thumbnail, String imageUrl, boolean hasTitleAndDesc,
                            ShareListener listener) {
        if (!begin(platform, activity, listener)) {
            return;
        }

        // kind matters only for WeChat. QQ, Qzone and Weibo share link as a web page whether the
        // call came from shareContent, shareMusic or shareVideo.
        switch (platform) {
            case kWeiXin:
            case kWeiXinCircle:
                if (kind == VIDEO) {
                    WeChatHelper.getInstance().shareVideo(isTimeline(platform), title, description, mediaUrl,
                            link, thumbnail);
                } else if (kind == MUSIC) {
                    WeChatHelper.getInstance().shareMusic(isTimeline(platform), title, description, mediaUrl,
                            link, thumbnail);
                } else {
                    WeChatHelper.getInstance().shareWebpage(isTimeline(platform), title, description, link,
                            thumbnail, hasTitleAndDesc);
                }
                break;
            case kQQ:
            case kQzone:
                shareWebToQQ(platform, activity, title, description, link, imageUrl, listener);
                break;
            case kSina:
                shareToWeibo(platform, activity, title, description, hasTitleAndDesc, link, null, listener);
                break;
            default:
                // Only kPalfish reaches here, for example shareMusic called with the in-app
                // platform, and it is reported as a failure.
                finish(false, platform, listener);
                break;
        }
    }

    /**
     * Tells the listener the platform picked and checks the platform's app is there. False when
     * nothing is to be shared: no platform, kAll (the sheet picks), or the app is missing (the
     * listener then hears a failure).
     */
    private boolean begin(ShareConfig.SharePlatform platform, Activity activity, ShareListener listener) {
        // Neither listener call happens for these, so the caller hears neither a click nor a
        // return.
        if (platform == null || platform == ShareConfig.SharePlatform.kAll) {
            return false;
        }
        if (listener != null) {
            listener.onShareClick(platform);
        }

        switch (platform) {
            case kWeiXin:
            case kWeiXinCircle:
            case kSina:
                // One test covers both apps: Weibo's install state for kSina, WeChat's for the two
                // WeChat platforms.
                boolean weibo = platform == ShareConfig.SharePlatform.kSina;
                if (weibo ? !WeiboHelper.isWeiboInstalled(activity) : !WeChatHelper.isWeChatInstalled(activity)) {
                    ToastUtil.show(weibo ? R.string.weibo_not_install : R.string.wx_not_install);
                    // finish rather than fail, because the slot has not been written for this
                    // share yet, so a share already waiting stays in it.
                    finish(false, platform, listener);
                    return false;
                }
                // The slot is written only after the install check passes. QQ and Qzone fall to
                // default and keep their listener in QQShareListener instead.
                waitForAnswer(platform, listener);
                break;
            default:
                break;
        }
        return true;
    }

    private void shareWebToQQ(ShareConfig.SharePlatform platform, Activity activity, String title,
                              String description, String link, String imageUrl, ShareListener listener) {
        TencentShareManager.getInstance().shareWeb(activity, platform == ShareConfig.SharePlatform.kQzone,
                title, description, link, imageUrl, new QQShareListener(platform, listener));
    }

    private void shareToWeibo(ShareConfig.SharePlatform platform, Activity activity, String title,
                              String description, boolean hasTitleAndDesc, String link,
                              String localImagePath, ShareListener listener) {
        String text;
        // Example: title "A" and description "B" give "A B"; with hasTitleAndDesc false they give
        // "A", or "B" when the title is empty.
        if (hasTitleAndDesc) {
            text = title + " " + description;
        } else {
            text = TextUtils.isEmpty(title) ? description : title;
        }
        // A false return means the share never reached Weibo. No answer will come, so the slot set
        // in begin is cleared and the failure reported at once.
        if (!WeiboHelper.getInstance().share(activity, text, link, localImagePath)) {
            fail(platform, listener);
        }
    }

    private static boolean isTimeline(ShareConfig.SharePlatform platform) {
        return platform == ShareConfig.SharePlatform.kWeiXinCircle;
    }

    private void waitForAnswer(ShareConfig.SharePlatform platform, ShareListener listener) {
        pendingListener = listener;
        pendingPlatform = platform;
    }

    private void fail(ShareConfig.SharePlatform platform, ShareListener listener) {
        pendingListener = null;
        pendingPlatform = null;
        finish(false, platform, listener);
    }

    /**
     * The slot is cleared before the listener runs, so a new share started from inside
     * onShareReturn keeps its own entry.
     */
    private void answerPending(boolean success) {
        ShareListener listener = pendingListener;
        ShareConfig.SharePlatform platform = pendingPlatform;
        pendingListener = null;
        pendingPlatform = null;
        finish(success, platform, listener);
    }

    /**
     * Static because it uses no shared state, which also lets the nested QQShareListener call it.
     */
    private static void finish(boolean success, ShareConfig.SharePlatform platform, ShareListener listener) {
        if (listener != null) {
            listener.onShareReturn(success, platform);
        }
    }

    /**
     * QQ's outcome: complete is a success, an error or a cancel is not.
     */
    private static class QQShareListener implements IUiListener {
        private final ShareConfig.SharePlatform platform;
        private final ShareListener listener;

        QQShareListener(ShareConfig.SharePlatform platform, ShareListener listener) {
            this.platform = platform;
            this.listener = listener;
        }

        @Override
        public void onComplete(Object response) {
            // Any completed response counts as a success; its content is not read.
            finish(true, platform, listener);
        }

        @Override
        public void onError(UiError error) {
            // The SDK's message is toasted only when it is non-empty; otherwise the failure
            // reaches only the listener.
            if (error != null && !TextUtils.isEmpty(error.errorMessage)) {
                ToastUtil.show(error.errorMessage);
            }
            finish(false, platform, listener);
        }

        @Override
        public void onCancel() {
            finish(false, platform, listener);
        }
    }
}
