/*
 * Adds two web routes to the shared Router. "/web" opens a URL passed URL-encoded in the "url"
 * parameter. "/offline_web" opens a local package named by the "file" parameter. When the
 * package's index file is on disk it opens at once; otherwise an update check starts behind a
 * progress dialog that touches cannot dismiss, and the page is opened from the finish callback if
 * the index exists by then.
 */
package cn.obvalia.talk.route;

import android.app.Activity;
import android.util.Pair;

import cn.cydevex.packages.PackageCenter;
import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.WavingProcessDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Web 路由
 */
public class WebRoutes implements Callback2 {

    @Override
    public void run() {
        registerWebRoutes();
    }

    private void registerWebRoutes() {
        Router.getInstance().addRoute("/web", new Router.ActivityRoute() {
            @Override
            public boolean launch(Activity activity, Params params) {
                String urlWillDecode = params.getString("url");
                // A missing or empty "url" refuses the launch.
                if (null == urlWillDecode || urlWillDecode.length() == 0) {
                    return false;
                }
                String decoded;
                try {
                    // For example "a%20b+c" decodes to "a b c"; a malformed escape such as "%zz"
                    // makes URLDecoder throw IllegalArgumentException out of launch.
                    decoded = URLDecoder.decode(urlWillDecode, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                if (null != decoded && decoded.length() != 0) {
                    // History is recorded before the page opens, in the opposite order from the
                    // offline route below.
                    Router.getInstance().addHistory(
                            new Pair<>(WebViewActivity.class.getName(), params.getTag()));
                    WebViewActivity.open(activity, decoded);
                    return true;
                }
                return false;
            }
        });

        Router.getInstance().addRoute("/offline_web", new Router.ActivityRoute() {
            @Override
            public boolean launch(Activity activity, Params params) {
                // "file" holds the package id from which the package directory and its index path
                // are derived.
                String id = params.getString("file");
                if (id == null || id.length() == 0) {
                    return false;
                }

                final String dirPath = PackageCenter.getPackageDir(id);
                final String indexPath = PackageCenter.getIndexPath(dirPath);

                // 离线包不存在时先检查更新，完成后再尝试打开
                if (!new File(indexPath).exists()) {
                    final PackageCenter packageCenter = PackageCenter.getInstance();
                    // Starts the update check; the finish callback set just below handles the
                    // result.
                    packageCenter.checkUpdate(true);
                    // Touches cannot dismiss the dialog, so the user waits until onFinish hides
                    // it.
                    WavingProcessDialog.show(activity).setOnTouchHide(false);
                    // The callback is stored on the shared PackageCenter and cleared as soon as it
                    // runs.
                    packageCenter.setFinishCallback(new PackageCenter.FinishCallback() {
                        @Override
                        public void onFinish() {
                            WavingProcessDialog.hide(activity);
                            packageCenter.clearCallback();
                            // If the activity was destroyed while waiting, nothing opens, but the
                            // dialog has already been hidden and the callback cleared.
                            if (BaseActivity.isDestroy(activity)) {
                                return;
                            }
                            // The index is checked again because the update may not have brought
                            // this package.
                            if (!new File(indexPath).exists()) {
                                ToastUtil.show(R.string.web_local_cant_open);
                            } else {
                                WebViewActivity.openOfflineByRoute(activity, dirPath);
                                Router.getInstance().addHistory(
                                        new Pair<>(WebViewActivity.class.getName(),
                                                params.getTag()));
                            }
                        }
                    });
                    // Returns false even though the page may still open later from the callback.
                    return false;
                } else {
                    // The index already exists, so the page opens at once and history is recorded
                    // after it.
                    WebViewActivity.openOfflineByRoute(activity, dirPath);
                    Router.getInstance().addHistory(
                            new Pair<>(WebViewActivity.class.getName(), params.getTag()));
                    return true;
                }
            }
        });
    }
}
