/*
 * Acts as the app-wide registry of shared services. Most getters create their object on the first
 * call, keep it in a static field and return that same object afterwards. A few pass straight
 * through to a library's getInstance or to the application's config. Loading the class runs the
 * static block. That block wires the account manager to push login messages, installs a chat
 * filter that answers remote log-report requests, and binds the main-thread handler. Getters call
 * one another, so the first getChatManager call can also build the account manager and read the
 * purchase setting.
 */
package cn.obvalia.talk.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cn.cydevex.AppPreferences;
import cn.cydevex.data.picture.PictureManager;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.image.ImageLoaderImpl;
import cn.cydevex.module.account.AccountApi;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.PathManager;
import cn.cydevex.util.log.LogManager;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MemberInfoManager;
import cn.weldalor.chat.MessageType;
import cn.weldalor.group.GroupApplyMessageManager;
import cn.weldalor.group.GroupManager;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.weldalor.message.comment.PodcastComment;
import cn.weldalor.push.message.PushMessageHandler;
import cn.obvalia.talk.app.account.AccountAdapter;
import cn.obvalia.talk.app.account.AccountReloader;
import cn.obvalia.talk.app.account.CountryManager;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.notify.PromotionEntry;
import cn.obvalia.talk.common.track.OnlineConfig;
import cn.obvalia.talk.common.track.ResourceManager;
import cn.obvalia.talk.common.track.UpVideoUploader;
import cn.obvalia.talk.ui.moments.model.PodcastList;
import cn.obvalia.talk.ui.utils.LoginHelper;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.TencentShareManager;

import com.alvevel.reading.R;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.channel.ChannelFeatures;
import com.alvevel.reading.product.picturebook.ProductLikeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppComponents {
    private static AccountManager accountManager;
    private static AppPreferences prefsManager;
    @SuppressLint("StaticFieldLeak")
    private static PathManager pathManager;
    private static ImageLoaderImpl imageLoader;
    private static PictureManager imageManager;
    private static AccountReloader accountReloader;
    private static OnlineConfig onlineConfig;
    private static FollowManager followManager;
    private static MemberInfoManager memberInfoManager;
    private static GroupManager groupManager;
    @SuppressLint("StaticFieldLeak")
    private static ChatManager chatManager;
    private static ResourceManager resourceManager;
    private static CountryManager countryManager;
    @SuppressLint("StaticFieldLeak")
    private static UpVideoUploader videoUploader;
    private static ProductLikeHelper productLikeHelper;
    private static PromotionEntry promotionEntry;
    private static PodcastList momentsManager;
    /**
     * Set once in the static block, so getMainHandler never creates it and returns a handler bound
     * to the main looper.
     */
    private static Handler mainHandler;

    static {
        // No static field has a value yet when this block runs, so the account manager is always
        // created here, wrapped around a new AccountAdapter.
        if (accountManager == null) {
            accountManager = AccountManager.getInstance(new AccountAdapter());
        }
        // The listener is registered under a new Object that nothing else keeps. Messages with
        // server type 3001 go to the account manager's login identification; every other server
        // type is ignored.
        PushMessageHandler.register(new Object(), new PushMessageHandler.MessageListener() {
            @Override
            public void onMessage(int serverType, JSONObject jsonObject) {
                if (serverType == 3001) {
                    accountManager.handleLoginIdentify(jsonObject);
                }
            }
        });
        // Uses ChatManager.getInstance directly, so adding this filter does not run the whitelist
        // and init setup that getChatManager performs.
        ChatManager.getInstance().addListener(ChatType.kDependablePushMessage, new ChatManager.MessageFilter() {
            @Override
            public boolean accept(ChatMessage message) {
                // Log report requests are consumed here, whether or not they apply to this app mode
                if (message.getMessageType() == MessageType.kReportLog) {
                    JSONObject content = message.getContentJson();
                    // A report with no JSON content is consumed without any flush.
                    if (null == content) {
                        return true;
                    }
                    // Missing fields read as 0. A source of 0 flushes in every app mode, while a
                    // nonzero source flushes only when it equals the current mode. Example: source
                    // 2 in app mode 2 flushes the given log type; source 2 in app mode 1 is
                    // consumed without a flush.
                    int type = content.optInt("logtype", 0);
                    int source = content.optInt("source", 0);
                    if ((0 == source) || (source == TalkApplication.getAppMode())) {
                        LogManager.getInstance().flush(type);
                    }

                    return true;
                }

                // Returning false means this filter does not claim any message type other than log
                // reports.
                return false;
            }
        });
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * After class loading the static block has already set the field, so this normally returns
     * that instance; the null check creates one only if the field is still empty.
     */
    public static AccountManager getAccountManager() {
        if (accountManager == null) {
            accountManager = AccountManager.getInstance(new AccountAdapter());
        }

        return accountManager;
    }

    public static AccountApi getAccountApi() {
        return getAccountManager().getApi();
    }

    /**
     * Built once with the application as context; getPrefs and AccountAdapter both read
     * preferences through this same instance.
     */
    public static AppPreferences getPrefsManager() {
        if (prefsManager == null) {
            prefsManager = new AppPreferences(TalkApplication.getInstance());
        }

        return prefsManager;
    }

    public static PathManager getPathManager() {
        if (pathManager == null) {
            pathManager = PathManager.getInstance();
        }

        return pathManager;
    }

    public static SharedPreferences getPrefs() {
        return getPrefsManager().getPreferences();
    }

    /**
     * Not cached: each call asks the library for its instance.
     */
    public static CommentMessageManager getCommentMessageManager() {
        return CommentMessageManager.getInstance();
    }

    public static PictureManager getImageManager() {
        if (imageManager == null) {
            imageManager = PictureManager.getInstance();
        }

        return imageManager;
    }

    /**
     * Not cached: each call passes the application to the client's getInstance.
     */
    public static NetworkClient getNetworkClient() {
        return NetworkClient.getInstance(TalkApplication.getInstance());
    }

    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoaderImpl();
        }

        return imageLoader;
    }

    public static AccountReloader getAccountReloader() {
        if (accountReloader == null) {
            accountReloader = new AccountReloader();
        }

        return accountReloader;
    }

    public static OnlineConfig getOnlineConfig() {
        if (onlineConfig == null) {
            onlineConfig = new OnlineConfig();
        }

        return onlineConfig;
    }

    public static FollowManager getFollowManager() {
        if (followManager == null) {
            followManager = new FollowManager();
        }

        return followManager;
    }

    public static MemberInfoManager getMemberInfoManager() {
        if (memberInfoManager == null) {
            memberInfoManager = MemberInfoManager.getInstance();
        }

        return memberInfoManager;
    }

    public static GroupManager getGroupManager() {
        if (groupManager == null) {
            groupManager = GroupManager.getInstance();
        }

        return groupManager;
    }

    public static ResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = new ResourceManager();
        }

        return resourceManager;
    }

    /**
     * The first call builds and initializes the chat manager: whitelist, background state, app
     * identity and a filter for notices and comment messages. The field is assigned before init
     * runs, so a call that reenters getChatManager during init gets the same instance and skips
     * this setup.
     */
    public static ChatManager getChatManager() {
        if (chatManager == null) {
            chatManager = ChatManager.getInstance();
            List<Long> whiteList = new ArrayList<>();
            whiteList.add(4L);
            whiteList.add(2001L);
            chatManager.addWhitelist(whiteList);
            chatManager.setForeground(false);

            // Identifies the app to the chat library by its name, its icon and MainActivity as the
            // activity class.
            ChatManager.Options option = new ChatManager.Options();
            option.appName = TalkApplication.getInstance().getString(R.string.app_name);
            option.smallIcon = TalkApplication.getInstance().getAppIcon();
            option.activityClass = MainActivity.class;

            // Accepted notice types. The anonymous filter below captures this list, so it stays
            // fixed once this method has built it.
            final List<MessageType> types = new ArrayList<>();
            types.add(MessageType.kFollowMessage);
            types.add(MessageType.kReadingProductLike);
            types.add(MessageType.kGeneralComment);
            types.add(MessageType.kReadingNewProductRemind);
            // Read once, when the chat manager is first built. Turning purchase on later does not
            // add the VIP notice type.
            if (AppComponents.getVipInfo().isPurchaseEnabled()) {
                types.add(MessageType.kFriendsBeVipNotice);
            }
            CommentMessageManager.MessageFilter filter = new CommentMessageManager.MessageFilter() {
                @Override
                public boolean acceptNotice(MessageType type) {
                    // Membership test on the list built above. A follow message passes; a VIP
                    // notice passes only if purchase was enabled when the chat manager was built.
                    return types.contains(type);
                }

                @Override
                public boolean acceptMessage(ChatMessage message, JSONObject content) {
                    // Types that are not accepted notices are rejected before their content is
                    // examined.
                    if (!acceptNotice(message.getMessageType())) {
                        return false;
                    }

                    // Only comments on these content kinds are shown
                    if (message.getMessageType() == MessageType.kGeneralComment) {
                        // optInt returns 0 when commenttype is missing, so such a comment passes
                        // only if one of the three kinds has the value 0.
                        int type = content.optInt("commenttype");
                        if (type == PodcastComment.ContentKind.kPictureBookProduct.getValue() ||
                                type == PodcastComment.ContentKind.kParentSchool.getValue() ||
                                type == PodcastComment.ContentKind.kMiniCourse.getValue()
                                ) {
                            return true;
                        }

                        return false;
                    }

                    // Accepted types other than general comments need no content check.
                    return true;
                }
            };
            // Init receives the account manager, creating it if needed, along with the options and
            // the filter built above.
            chatManager.init(TalkApplication.getInstance(),
                    getAccountManager(), option, filter);
        }

        return chatManager;
    }

    public static GroupApplyMessageManager getGroupApplyMessageManager() {
        return GroupApplyMessageManager.getInstance();
    }

    private static ShareHelper shareHelper;


    public static ShareHelper getShareHelper() {
        if (shareHelper == null) {
            shareHelper = new ShareHelper();
        }

        return shareHelper;
    }

    private static LoginHelper loginHelper;

    public static LoginHelper getLoginHelper() {
        if (loginHelper == null) {
            loginHelper = new LoginHelper();
        }

        return loginHelper;
    }

    public static CountryManager getCountryManager() {
        if (countryManager == null) {
            countryManager = new CountryManager();
        }

        return countryManager;
    }

    /**
     * UpVideoUploader.init runs with the application before getInstance is read; both happen only
     * on the first call.
     */
    public static UpVideoUploader getVideoUploader() {
        if (videoUploader == null) {
            UpVideoUploader.init(TalkApplication.getInstance());
            videoUploader = UpVideoUploader.getInstance();
        }

        return videoUploader;
    }

    public static ProductLikeHelper getProductLikeHelper() {
        if (productLikeHelper == null) {
            productLikeHelper = new ProductLikeHelper();
        }

        return productLikeHelper;
    }

    public static PromotionEntry getPromotionEntry() {
        if (promotionEntry == null) {
            promotionEntry = new PromotionEntry();
        }

        return promotionEntry;
    }

    public static PodcastList getMomentsManager() {
        if (momentsManager == null) {
            momentsManager = new PodcastList();
        }

        return momentsManager;
    }

    /**
     * Not cached: reads the application's current config on every call, so callers see later
     * changes. getChatManager reads it only once, at setup.
     */
    public static ChannelFeatures getVipInfo() {
        return TalkApplication.getInstance().getAppConfig();
    }

    /**
     * Never creates anything; the static block has already set the field by the time any caller
     * can reach this.
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }

    // Short names the Kotlin callers use (AlbumListActivity) and getAccount (achievement, talentshow).
    public static SharedPreferences prefs() {
        return getPrefs();
    }

    public static ChannelFeatures vipInfo() {
        return getVipInfo();
    }

    public static AccountManager accountManager() {
        return getAccountManager();
    }

    public static AccountManager getAccount() {
        return getAccountManager();
    }

    // Names the talk UI uses for the same services.
    public static PictureManager getPictureManager() {
        return getImageManager();
    }

    /**
     * BaseActivity forwards every activity result here; the QQ SDK's share and login results are
     * the ones that need it.
     */
    public static TencentShareManager getActivityResultDispatcher() {
        return TencentShareManager.getInstance();
    }
}
