/*
 * Wraps the WeChat open SDK for sharing, login and launching. Static helpers check for the WeChat
 * app, open it or open a mini program, while a lazily created singleton holds one registered
 * IWXAPI that every share, auth and intent-handling call goes through. The share methods build a
 * media object, cut timeline text to 50 characters and pass through sendMessage, which finds a
 * thumbnail before posting a SendMessageToWX request. Login and bind send SendAuth requests whose
 * results come back through handleIntent, and requestAccessToken trades the returned code for an
 * openid and access token over HTTP.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.net.PlainTask;
import cn.cydevex.util.BitmapUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.R;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WeChatHelper {

  /**
   * WeChat counts as installed when the package manager can build a launch intent for its package.
   */
  public static boolean isWeChatInstalled(Context context) {
    PackageManager pkManager = context.getPackageManager();
    Intent intent = pkManager.getLaunchIntentForPackage("com.tencent.mm");
    return intent != null;
  }

  /**
   * Returns true only when the launcher activity was started. It returns false when WeChat is
   * absent or when startActivity throws, and that exception is swallowed.
   */
  public static boolean launchWeChat(Context context) {
    if (!isWeChatInstalled(context)) {
      return false;
    }

    Intent intent = new Intent();
    ComponentName cn = new ComponentName("com.tencent.mm",
        "com.tencent.mm.ui.LauncherUI");
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    // NEW_TASK lets this start an activity from any Context, not only from an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setComponent(cn);

    try {
      context.startActivity(intent);
      return true;
    } catch (Exception e) {

    }
    return false;
  }

  /**
   * Does nothing for a null or empty id. Each call makes a fresh IWXAPI from the activity instead
   * of using the singleton, and the result of sendReq is not checked.
   */
  public static void launchMiniProgram(Activity activity, String id, String filePath) {
    if (TextUtils.isEmpty(id)) {
      return;
    }

    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
    req.userName = id;
    req.path = filePath;

    IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity, ShareConfig.getWeixinAppId());
    iwxapi.sendReq(req);
  }

  /**
   * Created on the first getInstance call and then reused, so the api is registered only once, in
   * the constructor.
   */
  private static WeChatHelper instance;

  private final IWXAPI api;

  /**
   * The registerApp result is only logged, and the api is kept and used even when registration
   * returns false.
   */
  private WeChatHelper() {
    api = WXAPIFactory.createWXAPI(ShareConfig.getAppContext(), ShareConfig.getWeixinAppId(), false);
    if (api.registerApp(ShareConfig.getWeixinAppId())) {
      Logger.info("成功注册到微信。");
    } else {
      Logger.info("注册到微信失败。");
    }
  }

  public static WeChatHelper getInstance() {
    if (instance == null) {
      instance = new WeChatHelper();
    }
    return instance;
  }

  /**
   * Gives each request a distinct transaction tag: type "webpage" yields "webpage" followed by the
   * current epoch milliseconds, and a null type yields the digits alone.
   */
  private static String buildTransaction(final String type) {
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }

  /**
   * Caps timeline text at 50 characters. A 120-character trimmed text yields 50 and a 30-character
   * one yields 30, so substring(0, n) never runs past the end.
   */
  private int clampLength(String msg) {
    return Math.min(msg.length(), 50);
  }


  /**
   * This overload takes the scaled-thumbnail path rather than keeping the original bitmap.
   */
  private void sendMessage(String title, String content, String transaction, int scene, Bitmap thumb,
                           WXMediaMessage.IMediaObject mediaObject) {
    sendMessage(title, content, transaction, scene, thumb, mediaObject, false);
  }

  /**
   * scene goes straight into the request; callers pass 0 for a chat session and 1 for the
   * timeline.
   */
  private void sendMessage(String title, String content, String transaction, int scene, Bitmap thumb,
                           WXMediaMessage.IMediaObject mediaObject, boolean remainOriginBitmap) {
    WXMediaMessage msg = new WXMediaMessage(mediaObject);
    msg.title = title;
    msg.description = content;

    // A null or recycled thumb falls back to the app's share thumb. If that also fails to
    // decode, a toast is shown and nothing is sent.
    if (thumb == null || thumb.isRecycled()) {
      thumb = BitmapFactory.decodeResource(TalkApplication.getInstance().getResources(),
          TalkApplication.getInstance().getShareThumb());
    }

    if (thumb == null) {
      ToastUtil.show(R.string.share_err);
      return;
    }

    // With remainOriginBitmap set, the whole thumb is PNG-encoded without scaling. Otherwise a
    // copy is made with createThumb at 100.0F, handed to setThumbImage and then recycled.
    if (remainOriginBitmap) {
      msg.thumbData = BitmapUtils.toPngBytes(thumb, true);
    } else {
      Bitmap thumbBmp = DrawableLoader.createThumb(thumb, 100.0F);
      msg.setThumbImage(thumbBmp);

      if (thumbBmp != null) {
        thumbBmp.recycle();
      }
    }

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = transaction;
    req.message = msg;
    req.scene = scene;
    api.sendReq(req);
  }

  /**
   * For timeline shares, content must be non-null because it is trimmed. The trimmed text, cut to
   * 50 characters, becomes the description, and the title becomes either title + " — " + that text
   * or just that text. Session shares keep title and content as given.
   */
  public void shareWebpage(boolean timeline, String title, String content, String webpageUrl, Bitmap thumb,
                           boolean timelineWithTitle) {
    String description = content;
    if (timeline) {
      description = content.trim().substring(0, clampLength(content.trim()));
      if (timelineWithTitle) {
        title = title + " — " + description;
      } else {
        title = description;
      }
    }

    WXWebpageObject webpageObject = new WXWebpageObject();
    webpageObject.webpageUrl = webpageUrl;
    // boolToInt maps timeline true to scene 1 (WXSceneTimeline) and false to scene 0
    // (WXSceneSession).
    sendMessage(title, description, buildTransaction("webpage"),
        boolToInt(timeline), thumb, webpageObject);
  }

  /**
   * Applies the same timeline truncation as shareWebpage, but the title is never changed; musicUrl
   * and musicDataUrl go into the music object as given.
   */
  public void shareMusic(boolean timeline, String title, String content, String musicDataUrl, String musicUrl,
                         Bitmap thumb) {
    String description = content;
    if (timeline) {
      int length = clampLength(content.trim());
      description = content.trim().substring(0, length);
    }

    WXMusicObject musicObject = new WXMusicObject();
    musicObject.musicUrl = musicUrl;
    musicObject.musicDataUrl = musicDataUrl;
    sendMessage(title, description, buildTransaction("music"),
        boolToInt(timeline), thumb, musicObject);
  }

  /**
   * Mirrors shareMusic for video: for the timeline, only the description is trimmed and capped.
   */
  public void shareVideo(boolean timeline, String title, String content, String videoLowBandUrl, String videoUrl,
                         Bitmap thumb) {
    String description = content;
    if (timeline) {
      int length = clampLength(content.trim());
      description = content.trim().substring(0, length);
    }

    WXVideoObject videoObject = new WXVideoObject();
    videoObject.videoUrl = videoUrl;
    videoObject.videoLowBandUrl = videoLowBandUrl;
    sendMessage(title, description, buildTransaction("video"),
        boolToInt(timeline), thumb, videoObject);
  }

  /**
   * Builds its request directly instead of going through sendMessage, so there is no fallback
   * thumb. scene true targets the timeline with a createThumb(bitmap, 100.0F) thumb; false targets
   * a chat session with a createThumb(bitmap, 0, 200.0F, false) thumb.
   */
  public void shareImage(boolean scene, Bitmap bitmap) {
    WXImageObject image = new WXImageObject(bitmap);
    WXMediaMessage media = new WXMediaMessage(image);

    Bitmap thumb = null;
    if (scene) {
      thumb = DrawableLoader.createThumb(bitmap, 100.0F);
    } else {
      thumb = DrawableLoader.createThumb(bitmap, 0, 200.0F, false);
    }
    media.setThumbImage(thumb);

    if (thumb != null) {
      thumb.recycle();
    }

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("img");
    req.message = media;
    req.scene = scene ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
    api.sendReq(req);
  }

  /**
   * Always targets a chat session (scene 0) and keeps the thumb at full size through
   * remainOriginBitmap.
   */
  public void shareMiniProgram(String title, String content, Bitmap thumb,
                               WXMiniProgramObject miniProgramObject) {
    sendMessage(title, content, buildTransaction("miniprogram"), 0, thumb, miniProgramObject, true);
  }

  /**
   * Login and bind both ask for the snsapi_userinfo scope with the app id as state. They differ
   * only in the transaction prefix, "login" or "bind" followed by epoch milliseconds, so the two
   * requests can be told apart.
   */
  public void loginWeChat() {
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = ShareConfig.getWeixinAppId();
    req.transaction = "login" + String.valueOf(System.currentTimeMillis());
    api.sendReq(req);
  }

  public void bindWeChat() {
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = ShareConfig.getWeixinAppId();
    req.transaction = "bind" + String.valueOf(System.currentTimeMillis());
    api.sendReq(req);
  }

  /**
   * When a callback is given, exactly one of its methods runs for each finished token request.
   */
  public interface AuthCallback {
    void onAuthSuccess(String openId, String accessToken);
    void onAuthFailed(String error);
  }

  /**
   * Exchanges an OAuth code for openid and access_token, with the app secret in the query string,
   * at WeChat's server or the stand-in the environment switch names (ApiHelper.getWeChatApiUrl).
   * A null callback is allowed. Unparseable JSON and missing fields both end in onAuthFailed with
   * the same message; an HTTP failure appends the server's error message.
   */
  public HttpTask requestAccessToken(String code, final AuthCallback callback) {
    Logger.info("getWXTokenInfo");
    String wxTokenUrl = ApiHelper.getWeChatApiUrl() + "/sns/oauth2/access_token?appid=" + ShareConfig.getWeixinAppId()
        + "&secret=" + ShareConfig.getWeixinAppSecret() + "&code="
        + code + "&grant_type=authorization_code";

    NetworkClient client = AppComponents.getNetworkClient();
    HttpTask task = new PlainTask(wxTokenUrl,
            false,
            client,
            false,
            new HttpTask.OnTaskFinishListener() {
      @Override
      public void onTaskFinish(HttpTask task) {
        if (task.result.success) {
          String openId = null;
          String accessToken = null;
          try {
            // optString returns an empty string for a missing key, so a response without openid or
            // access_token reaches the same isEmpty failure as unparseable JSON.
            JSONObject responseObj = new JSONObject(task.result.content);
            openId = responseObj.optString("openid");
            accessToken = responseObj.optString("access_token");
          } catch (Exception e) {

          }
          // the token itself is never written to the log
          Logger.info("uid: " + openId + ", access_token: " + (TextUtils.isEmpty(accessToken) ? "" : "***"));
          if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken)) {
            if (null != callback) {
              callback.onAuthFailed("获取授权信息失败");
            }
          } else {
            if (null != callback) {
              callback.onAuthSuccess(openId, accessToken);
            }
          }
        } else if (null != callback) {
          callback.onAuthFailed("获取授权信息失败，" + task.result.getErrorMessage());
        }
      }
    });
    // Caching is off so that each authorization code, which can be used only once, is exchanged
    // over the network instead of being answered from a stored response.
    task.setCached(false);
    task.execute();
    return task;
  }


  /**
   * Passes an incoming WeChat result intent to the registered api, which dispatches it to handler.
   */
  public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
    api.handleIntent(intent, handler);
  }

  private int boolToInt(boolean flag) {
    return flag ? 1 : 0;
  }


}
