/*
 * An abstract application base that keeps the running application in a static field, answers
 * identity questions through static getters, and runs a fixed start-up sequence in onCreate. That
 * sequence sets up networking and logging first, then account, images, disk cache, offline
 * packages, online config, playlist, chat and push, and registers the page routes last. The client
 * type is read from the account manager on each call, so teacher checks follow the current
 * account. Subclasses supply the icons, build type and channel features.
 */
package cn.obvalia.talk.app;

import android.app.Application;
import android.content.Context;

import cn.cydevex.event.Callback2;
import cn.cydevex.event.EventBus;
import cn.cydevex.net.HostSwitcher;
import cn.cydevex.packages.PackageCenter;
import cn.cydevex.util.AppInfo;
import cn.cydevex.util.DiskCache;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.StatReporter;
import cn.obvalia.talk.config.ConfigPackageRequest;
import cn.obvalia.talk.push.PushBinder;
import cn.obvalia.talk.push.PushReceiver;
import cn.obvalia.talk.route.AccountRoutes;
import cn.obvalia.talk.route.AchievementRoutes;
import cn.obvalia.talk.route.ChatRoutes;
import cn.obvalia.talk.route.GeneralCommentRoutes;
import cn.obvalia.talk.route.GroupRoutes;
import cn.obvalia.talk.route.UserRoutes;
import cn.obvalia.talk.route.WebRoutes;
import cn.obvalia.talk.ui.moments.honor.MomentCreateRouter;
import cn.obvalia.talk.ui.utils.DebugEnvHelper;
import cn.obvalia.talk.ui.utils.share.ShareRouteRegister;
import cn.weldalor.push.client.PushClient;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.CommodityBoughtRouteRegistrar;
import com.alvevel.reading.app.PictureBookRouteRegistrar;
import com.alvevel.reading.app.RouteRegistrar;
import com.alvevel.reading.channel.ChannelFeatures;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;
import com.alvevel.reading.talentshow.TalentShowRouter;
import com.alvevel.reading.thirdparty.MiniProgramRouteHandler;

/**
 * 应用的公共基类：应用身份（模式、客户端类型、账号角色）与启动时的初始化——网络、账号、图片、日志与
 * 统计、磁盘缓存、离线包、在线配置、播放列表、消息与推送，以及页面路由的注册。
 */
public abstract class TalkApplication extends Application {

    /**
     * 客服（官方小助手）账号的 id
     */
    private static final long SERVICE_ACCOUNT_ID = 2001L;
    /**
     * 老师（服务者）账号的类别
     */
    private static final int CATEGORY_TEACHER = 2;

    // 子类在 super.onCreate 之前设置
    protected static TalkApplication instance;
    protected static int appMode;

    /**
     * Returns the same static field as getAppContext; it stays null until a subclass or onCreate
     * sets it.
     */
    public static TalkApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * 应用模式（请求参数 h_src），由子类设置
     */
    public static int getAppMode() {
        return appMode;
    }

    /**
     * 当前账号的类别（请求参数 cate）：1 学生/家长，2 老师
     */
    public static int getClientType() {
        // Not cached: each call asks the account manager, so the answer changes after the account
        // does.
        return AppComponents.getAccountManager().getCategory();
    }

    public static boolean isTeacher() {
        // True only for category 2; category 1 or any other value gives false.
        return getClientType() == CATEGORY_TEACHER;
    }

    public static boolean isServicer() {
        return isTeacher();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An instance a subclass set before calling super.onCreate is kept; otherwise this
        // application is stored.
        if (instance == null) {
            instance = this;
        }

        // 网络：服务器环境、接口地址与公共参数、域名切换
        DebugEnvHelper.applyEnv(this);
        ApiHelper.init(this);
        // 日志与统计（含 LogManager 的初始化）：先于任何请求，请求的 DNS 记录要用日志缓冲
        StatReporter.init(this);
        HostSwitcher.getInstance().init(this);

        // Only the account manager is obtained here and its result is not kept; this happens
        // before the image loader, cache and config steps that follow.
        AppComponents.getAccountManager();
        AppComponents.getImageLoader().init(this);
        // The disk cache gets the network client from AppComponents, after ApiHelper and
        // HostSwitcher have been set up above.
        DiskCache.getInstance().init(this, AppComponents.getNetworkClient());
        PackageCenter.init(this, ConfigPackageRequest.newInstance());
        AppComponents.getOnlineConfig().fetch();
        PlaylistPlayer.init();

        // 消息（含评论提醒）与推送
        AppComponents.getChatManager();
        // The push route URL is read from ApiHelper, which was initialised earlier in this method.
        PushClient.init(this, getPackageName(), AppInfo.getVersionName(this), getString(R.string.app_name),
                ApiHelper.getPushRouteUrl());
        PushReceiver.registerDynamicReceiver(this);
        PushBinder.getInstance().register();
        AppComponents.getAccountReloader().register();

        // Routes are registered last, after every service they might use has been initialised.
        registerRoutes();
    }

    /**
     * 注册各模块的页面路由
     */
    private void registerRoutes() {
        // Sixteen registrars are listed. The two PictureBookRouter classes come from different
        // packages, so they are written with full names.
        Callback2[] registrars = {
                new AccountRoutes(),
                new AchievementRoutes(),
                new ChatRoutes(),
                new GeneralCommentRoutes(),
                new GroupRoutes(),
                new UserRoutes(),
                new WebRoutes(),
                new RouteRegistrar(),
                new PictureBookRouteRegistrar(),
                new com.alvevel.reading.book.PictureBookRouter(),
                new com.alvevel.reading.product.PictureBookRouter(),
                new TalentShowRouter(),
                new CommodityBoughtRouteRegistrar(),
                new MiniProgramRouteHandler(),
                new ShareRouteRegister(),
                new MomentCreateRouter(),
        };
        for (Callback2 registrar : registrars) {
            // Each registrar's key is its fully qualified class name. The two PictureBookRouter
            // entries therefore get different keys.
            EventBus.getInstance().register(registrar.getClass().getName(), registrar);
        }
        // fireAll is called once, after the loop, so all sixteen registrars are registered before
        // it runs.
        EventBus.getInstance().fireAll();
    }

    /**
     * 进入应用（启动页）：没有会话时取访客账号，有则刷新会话
     */
    public void onLogin() {
        AppComponents.getAccountManager().refreshSession(null);
    }

    /**
     * 主页已显示：此前被服务器登出所留下的待处理状态到此结束
     */
    public void onLogout() {
        AppComponents.getAccountManager().resetPendingState();
    }

    /**
     * 客服账号的 id（与它的单聊走客服系统）
     */
    public long getServiceAccountId() {
        // Always the constant 2001.
        return SERVICE_ACCOUNT_ID;
    }

    /**
     * 应用图标：通知与桌面快捷方式用
     */
    public abstract int getAppIcon();

    /**
     * Like getAppIcon, each concrete application supplies the share icon and share thumbnail as
     * int values.
     */
    public abstract int getShareIcon();

    public abstract int getShareThumb();

    public abstract int getBuildType();

    /**
     * 渠道与功能开关
     */
    public abstract ChannelFeatures getAppConfig();
}
