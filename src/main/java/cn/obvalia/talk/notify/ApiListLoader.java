/*
 * Base for list loaders backed by the app API: a subclass gives only a path, which is resolved to
 * a full URL through ApiHelper, while this class supplies the shared network client and the common
 * request parameters. Errors show as a toast, and no parsed item is filtered out.
 */
package cn.obvalia.talk.notify;

import android.text.TextUtils;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONObject;

/**
 * 基于 Api 的列表类型
 */
public abstract class ApiListLoader<T> extends QueryList<T> {

    @Override
    protected String getQueryUrl() {
        return ApiHelper.getUrl(getPath());
    }

    @Override
    protected NetworkClient getNetworkClient() {
        return AppComponents.getNetworkClient();
    }

    protected abstract String getPath();

    @Override
    protected void fillCommonParams(JSONObject postData) {
        ApiHelper.fillCommonParams(postData);
    }

    @Override
    protected void showError(String error) {
        // A null or empty error message shows no toast.
        if (!TextUtils.isEmpty(error)) {
            ToastUtil.show(error);
        }
    }

    @Override
    protected boolean shouldIgnoreItem(T obj) {
        return false;
    }


}
