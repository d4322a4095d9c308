/*
 * Collects the content of one share (texts, link, images, a music or video URL, a mini-program, an
 * in-app item), then either opens the share sheet or sends it straight to one platform. Setters
 * fill the state first. show or showShareSheet opens ShareDlg, and a selection reaches
 * onEditItemSelected, which turns the index into a platform, a clipboard copy or an in-app share.
 * share then picks the ShareHelper method from shareType and passes it the gathered fields. The
 * static shareImage and shareImageUrl first load the bitmap asynchronously, and build and use a
 * builder only once loading succeeds.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.BitmapUtils;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.image.ImageMessage;
import cn.weldalor.chat.MessageType;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareDlg;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import com.alvevel.reading.R;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import java.util.ArrayList;

/**
 * Serves as its own sheet listener, so a sheet opened without an explicit listener sends its
 * selection back to onEditItemSelected on this instance.
 */
public class ShareBuilder implements ShareDlg.OnItemSelectedListener {

    private Bitmap thumbnail;
    private String title;
    private String description;
    private String link;
    private String imageUrl;
    /**
     * Set only through setShareInfoWithMusicUrl, and read by share for both the kMusic and the
     * kVideo branch.
     */
    private String musicUrl;// 分享音乐，视频
    private final Activity activity;
    /**
     * Decides which ShareHelper method share calls; setMiniProgram can switch it to kMiniProgram
     * after construction.
     */
    private ShareType shareType;
    /**
     * Gets onDismiss only when index 7 (the in-app option) is chosen, just before the in-app share
     * opens.
     */
    private ShareCallback listener;
    /**
     * Result listener handed to every ShareHelper call and to the in-app share.
     */
    private ShareHelper.ShareListener shareCallback;
    /**
     * True only when both title and the normalized description are non-empty; setShareInfoFull
     * computes it.
     */
    private boolean hasTitleAndDesc;
    /**
     * Read only by the kImage branch of share.
     */
    private String localImagePath;
    /**
     * Besides the in-app share, it is passed to shareContent and shareMiniProgram. When it is set,
     * an external platform choice is also reported.
     */
    private ShareItem shareObject;// 站内分享内容
    private Bitmap miniProgramThumb; // 用于微信分享小程序的图片
    private WXMiniProgramObject miniProgramObject;


    /**
     * Uses the default title 分享给好友 with a web-page share type.
     */
    public ShareBuilder(final Activity activity) {
        this(activity, "分享给好友", ShareType.kWebPage);
    }

    public ShareBuilder(final Activity activity, ShareType type) {
        this(activity, "分享给好友", type);
    }

    public ShareBuilder(final Activity activity, String title, ShareType type) {
        this.activity = activity;
        this.title = title;
        shareType = type;
    }

    /**
     * Builds the invitation text in the display language. For example, inviter "Ann" and team
     * "Reading" in English give: Ann invites you to join the group "Reading",click to join.
     */
    public static String buildInviteText(String inviter, String teamName) {
        StringBuilder builder = new StringBuilder();
        builder.append(inviter);
        if (DisplayUtil.isChinese()) {
            builder.append("邀请你加入群");
        } else {
            builder.append(" invites you to join the group ");
        }
        builder.append("\"").append(teamName).append("\"");
        if (DisplayUtil.isChinese()) {
            builder.append("，点击加入");
        } else {
            builder.append(",click to join");
        }
        return builder.toString();
    }

    public void setShareInfo(String title, String description, String link, Bitmap thumbnail,
                             String imageUrl) {
        setShareInfoFull(title, description, link, thumbnail, imageUrl, false);
    }

    /**
     * musicUrl is stored first because setShareInfo does not touch it, so it survives the call.
     * The type must be set to kMusic or kVideo separately for it to be used.
     */
    public void setShareInfoWithMusicUrl(String title, String description, String musicUrl, String link, Bitmap thumbnail,
                             String imageUrl) {
        this.musicUrl = musicUrl;
        setShareInfo(title, description, link, thumbnail, imageUrl);
    }

    /**
     * A null description becomes "" before hasTitleAndDesc is computed. For example, title "A"
     * with a null description stores "" and sets hasTitleAndDesc to false.
     */
    public void setShareInfoFull(String title, String description, String link, Bitmap thumbnail,
                             String imageUrl, boolean hasTitleAndDesc) {
        this.title = title;
        this.description = description == null ? "" : description;
        this.link = link;
        this.thumbnail = thumbnail;
        this.imageUrl = imageUrl;
        this.hasTitleAndDesc =
                !TextUtils.isEmpty(title) && !TextUtils.isEmpty(this.description);
    }

    /**
     * Both values are always stored, but the type switches to kMiniProgram only when the object is
     * non-null and passes checkArgs. Otherwise the current type stays.
     */
    public void setMiniProgram(WXMiniProgramObject object, Bitmap thumb) {
        miniProgramObject = object;
        miniProgramThumb = thumb;
        boolean isValidMiniProgramObject = miniProgramObject != null && miniProgramObject.checkArgs();
        if (isValidMiniProgramObject) {
            shareType = ShareType.kMiniProgram;
        }
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }

    public void setShareObject(ShareItem item) {
        shareObject = item;
    }

    public void setLocalImagePath(String path) {
        this.localImagePath = path;
    }

    public void show(String message, boolean shareInApp) {
        showShareSheet(message, shareInApp, null);
    }

    /**
     * A null listener falls back to this builder. The item ids 2, 1, 3, 5 and 7 are the same
     * numbers onEditItemSelected maps to moments, friends, Sina, QQ and the in-app share. Item 7
     * is added only when shareInApp is true.
     */
    public void showShareSheet(String message, boolean shareInApp, ShareDlg.OnItemSelectedListener listener) {
        ArrayList<XCEditSheet.Item> datas = new ArrayList<>();
        datas.add(new XCEditSheet.Item(2, R.drawable.wx_circle_logo, activity.getString(R.string.wx_circle)));
        datas.add(new XCEditSheet.Item(1, R.drawable.wx_logo, activity.getString(R.string.wx_friend)));
        datas.add(new XCEditSheet.Item(3, R.drawable.sina_logo, activity.getString(R.string.sina)));
        datas.add(new XCEditSheet.Item(5, R.drawable.qq_logo, activity.getString(R.string.qq)));
        if (shareInApp) {
            datas.add(new XCEditSheet.Item(7, TalkApplication.getInstance().getShareIcon(),
                    activity.getString(R.string.app_show_name)));
        }
        if (listener == null) {
            listener = this;
        }

        ShareDlg.show(activity, message, shareInApp, listener);
    }

    /**
     * Checks the activity given as the argument, not the one this builder holds.
     */
    public boolean isSheetShown(Activity activity) {
        return XCEditSheet.isShowing(activity);
    }

    /**
     * 下载图片并分享
     */
    public static void shareImage(final Activity activity,
                                  final String title,
                                  final ImageMessage message,
                                  ShareHelper.ShareListener shareListener) {
        // The builder is created before loading starts but is filled and shown only in the success
        // callback.
        final ShareBuilder builder = new ShareBuilder(activity, ShareType.kImage);
        final String pictureUrl = message.getOriginUrl();
        AppComponents.getImageLoader().loadBitmapAsync(message.getOriginUrl(), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap thumbnail, String url) {
                // On success the loaded bitmap becomes the thumbnail, and the cached file of the
                // same URL becomes the local image.
                if (success) {
                    String localPath = AppComponents.getImageLoader().getCachedPath(pictureUrl);
                    builder.setShareInfo("", "", "http://kid.example", thumbnail, pictureUrl);
                    // Prefers a JPEG copy of the cached file and falls back to the cached path
                    // when toJpeg returns null.
                    String jpegPath = BitmapUtils.toJpeg(localPath);
                    builder.setLocalImagePath(jpegPath != null ? jpegPath : localPath);

                    // The message is sent in-app as a picture item built from its JSON, marked
                    // checked so it starts selected.
                    ShareItem shareItem = new ShareItem(MessageType.kPicture, message.toJson().toString());
                    shareItem.setChecked(true);
                    builder.setShareObject(shareItem);
                    builder.setCallback(shareListener);
                    // The sheet always includes the in-app option here.
                    builder.show(title, true);
                } else {
                    ToastUtil.show(R.string.read_network_error);
                }
            }
        });
    }

    public static void shareImageUrl(final Activity activity,
                                  final String url,
                                  final ShareConfig.SharePlatform sharePlatform,
                                  ShareHelper.ShareListener shareListener) {
        // Unlike shareImage, this shows no sheet and sets no share object; on success it shares
        // the image directly to the given platform.
        AppComponents.getImageLoader().loadBitmapAsync(url, new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap thumbnail, String loadedUrl) {
                if (success) {
                    ShareBuilder builder = new ShareBuilder(activity,
                            ShareType.kImage);
                    builder.setThumbnail(thumbnail);
                    final String cachePath = AppComponents.getImageLoader().getCachedPath(url);
                    builder.setLocalImagePath(cachePath);
                    builder.setCallback(shareListener);
                    builder.share(sharePlatform);
                } else {
                    ToastUtil.show(R.string.read_network_error);
                }

            }
        });
    }


    public void setThumbnail(Bitmap b) {
        thumbnail = b;
    }

    /**
     * Maps a sheet index to an action: 1 to 5 pick an external platform, 6 copies the link and 7
     * opens the in-app share. Indexes 6 and 7 return early, so they never reach share.
     */
    @Override
    public void onEditItemSelected(int index) {
        ShareConfig.SharePlatform platform = null;
        switch (index) {
            case 1: {
                platform = ShareConfig.SharePlatform.kWeiXin;
                break;
            }
            case 2: {
                platform = ShareConfig.SharePlatform.kWeiXinCircle;
                break;
            }
            case 3: {
                platform = ShareConfig.SharePlatform.kSina;
                break;
            }
            case 4: {
                platform = ShareConfig.SharePlatform.kQzone;
                break;
            }
            case 5: {
                platform = ShareConfig.SharePlatform.kQQ;
                break;
            }
            case 6: {
                // Copies only the link and shares nothing.
                ClipboardHelper.copyToClipboard(activity, link);
                return;
            }
            case 7: {
                // The dismiss callback runs before the in-app share activity is started.
                if (listener != null) {
                    listener.onDismiss();
                }
                PalFishShareActivity.shareWithCallback(activity, shareObject, shareCallback);
                boolean isTeacher = TalkApplication.getInstance().isTeacher();
                ShareReport.reportEvent(TalkApplication.getInstance(), isTeacher ? "group_servicer" : "group_customer", "分享给云朵好友");
                return;
            }
        }

        // The external-channel event is reported only when an in-app item is set, and is sent
        // before the share starts.
        if (shareObject != null) {
            boolean isTeacher = TalkApplication.getInstance().isTeacher();
            ShareReport.reportEvent(TalkApplication.getInstance(), isTeacher ? "group_servicer" : "group_customer", "分享给外部渠道");
        }
        share(platform);
    }

    /**
     * A null platform does nothing. Otherwise shareType alone picks which fields reach
     * ShareHelper.
     */
    public void share(ShareConfig.SharePlatform sharePlatform) {
        if (sharePlatform != null) {
            if (shareType == ShareType.kWebPage) {
                AppComponents.getShareHelper().shareContent(sharePlatform, activity, title,
                        description, link, thumbnail, imageUrl, hasTitleAndDesc, shareObject, shareCallback);
            } else if (shareType == ShareType.kMusic) {
                // Music and video shares both pass musicUrl as their media URL.
                AppComponents.getShareHelper().shareMusic(sharePlatform, activity, title,
                        description, musicUrl, link, thumbnail, imageUrl, hasTitleAndDesc, shareCallback);
            } else if (shareType == ShareType.kVideo) {
                AppComponents.getShareHelper().shareVideo(sharePlatform, activity, title,
                        description, musicUrl, link, thumbnail, imageUrl, hasTitleAndDesc, shareCallback);
            } else if (shareType == ShareType.kImage) {
                // An image share sends only the title, thumbnail and local image path;
                // description, link and imageUrl are not used.
                AppComponents.getShareHelper().shareImage(sharePlatform, activity, title,
                        thumbnail, localImagePath, shareCallback);
            } else if (shareType == ShareType.kMiniProgram) {
                AppComponents.getShareHelper().shareMiniProgram(sharePlatform, activity, title,
                        description, link, thumbnail, imageUrl, miniProgramThumb, miniProgramObject, hasTitleAndDesc, shareObject, shareCallback);

            }
        }
    }

    /**
     * Sets the result listener for the platform or in-app share; the ShareCallback overload below
     * sets the separate dismiss listener.
     */
    public void setCallback(final ShareHelper.ShareListener listener) {
        shareCallback = listener;
    }

    public void setCallback(final ShareCallback listener) {
        this.listener = listener;
    }

    public enum ShareType {
        kImage,
        kText,
        kWebPage,
        kMusic,
        kVideo,
        kMiniProgram
    }

    public interface ShareCallback {
        void onDismiss();
    }
}
