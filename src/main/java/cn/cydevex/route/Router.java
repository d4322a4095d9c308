/*
 * Maps URLs to screens: routes and redirects are lists of RoutePattern tried in registration
 * order. open first rewrites the URL through matching redirects, then takes the first matching
 * route, merges the caller's params with path and query params and calls the route's launch with
 * the original URL as tag. It also keeps a bounded history of which activity class was opened with
 * which URL, so findLastTarget can return the latest URL for a class name.
 */
package cn.cydevex.route;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import cn.cydevex.data.Params;
import cn.cydevex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Router {

    /**
     * 路由处理对象
     */
    public static abstract class ActivityRoute {
        public Class<? extends Activity> activityClass; // 目标界面. 但也可能不是界面

        public ActivityRoute(Class<? extends Activity> activityClass) {
            this.activityClass = activityClass;
        }

        public ActivityRoute() {

        }

        /**
         *
         * @param activity
         * @param params
         * @return 返回false表示跳转被内部拦截, 不再继续处理.
         */
        public abstract boolean launch(Activity activity, Params params);
    }

    /**
     * 路由重定向
     */
    public interface RouteRedirect {

        /**
         *
         * @param url
         * @param params
         * @return 新的url
         */
        String resolve(String url,Params params);
    }

    /**
     * Result of a successful RoutePattern.match: the source pattern, its target, and the path and
     * query parameters found.
     */
    private static class RouteMatch {
        private String path;
        private Object target;
        private Map<String,Object> params;
    }

    /**
     * 路由的具体匹配
     */
    private static class RoutePattern {
        private String pattern; // 源字符串
        private Object target; // RouteRedirect or ActivityRoute

        private String scheme; // URI Scheme
        private String host; // authority. 这里暂不考虑端口号
        private List<String> segments; // 路径片段, 即域名后的部分

        public RoutePattern(String pattern, Object target) {
            this.pattern = pattern;
            this.target = target;

            int idx = pattern.indexOf("://");
            if (idx >= 0) {
                scheme = pattern.substring(0,idx);
                pattern = pattern.substring(idx+3);
            } else {
                scheme = "";
            }

            String[] segs = pattern.split("/");
            host = segs[0];
            // pattern字符串, 以/拆分, 第一个是域, 因此为segs[0], 其他segs[1-]
            segments = new ArrayList<>();
            for (int i=1, len = segs.length; i < len; ++i) {
                segments.add(segs[i]);
            }
        }

        public RouteMatch match(Uri uri) {
            String scheme = uri.getScheme();
            // An empty scheme or host in the pattern matches any value.
            if (this.scheme.length() > 0 && !this.scheme.equals(scheme)) {
                return null;
            }

            String host = uri.getHost();
            if (this.host.length() > 0 && !this.host.equals(host)) {
                return null;
            }

            List<String> pathSegs = uri.getPathSegments();
            int pathSegCount = (null == pathSegs) ? 0 : pathSegs.size();
            int rs = segments.size();
            // Segment counts must be equal, so a pattern never matches a longer or shorter path.
            if (rs != pathSegCount) {
                return null;
            }

            RouteMatch rm = new RouteMatch();
            rm.path = pattern;
            rm.params = new HashMap<>(); // path参数, 即:segment
            rm.target = target;
            for (int ri = 0, pi = 0; ri < rs; ri++, pi++) {
                String rseg = segments.get(ri);
                String pathSeg = pathSegs.get(pi);

                // Example: segments [profile, :id] against path /profile/42 store id = 42; a
                // literal segment that differs rejects the whole match.
                if (rseg.startsWith(":")) {
                    // 参数
                    rm.params.put(rseg.substring(1), pathSeg);
                } else if (!rseg.equals(pathSeg)) {
                    // 没有找到匹配
                    return null;
                }
            }

            // query部分也放到params
            String query = uri.getEncodedQuery();
            if (null == query) {
                query = "";
            }
            // Query pairs are added after path params and overwrite one with the same name; values
            // stay URL-encoded, a key with no '=' gets "", and from "a=b=c" only b is kept.
            String[] qs = query.split("&");
            for (int i = 0, len = (null == qs) ? 0 : qs.length; i < len; ++i) {
                String[] pair = qs[i].split("=");
                String val = "";
                if (pair.length > 1) {
                    val = pair[1];
                }
                rm.params.put(pair[0], val);
            }
            return rm;
        }
    }

    private static Router instance = new Router();
    public static Router getInstance() {
        return instance;
    }

    private ArrayList<RoutePattern> routes; // 转发的目标
    private ArrayList<RoutePattern> redirects; //替换的目标, 用于重定向处理
    private List<Pair<String,String>> history; // scope,target

    public Router() {
        routes = new ArrayList<>();
        redirects = new ArrayList<>();
        history = new ArrayList<>();
    }

    public boolean open(Activity activity, String url) {
        return open(activity, url, null);
    }

    /**
     * Match params are added after the caller's, so on a shared key the URL's value wins.
     */
    public boolean open(Activity activity, String url, Params params) {
        String resolvedUrl = resolveRedirect(url);

        RouteMatch match = match(routes,resolvedUrl);
        if (null == match) {
            return false;
        }

        Map<String,Object> map = new HashMap<>();
        if (null != params) {
            map.putAll(params.getValues());
        }
        if (null != match.params) {
            map.putAll(match.params);
        }

        try {
            // Any exception here, such as one thrown by launch, is logged and reported as false,
            // the same as no match.
            ActivityRoute ar = (ActivityRoute)match.target;
            if (null != ar.activityClass) {
                addHistory(new Pair<String, String>(ar.activityClass.getName(),url));
            }

            // 原始url记为tag
            Params launchParams = new Params(map);
            launchParams.setTag(url);

            return ar.launch(activity,launchParams);
        } catch (Exception e) {
            Logger.error("handle route exception:" + resolvedUrl);
            return false;
        }
    }

    /**
     * 记住某个类访问过的url
     * @param scopeTargetUrl
     */
    public void addHistory(Pair<String,String> scopeTargetUrl) {
        // Entries with an empty class name or URL are ignored.
        if (null == scopeTargetUrl || TextUtils.isEmpty(scopeTargetUrl.first) || TextUtils.isEmpty(scopeTargetUrl.second)) {
            return;
        }

        history.add(scopeTargetUrl);
        trimHistory();
    }

    /**
     * 历史记录数量控制: 达到100条时截成60条
     */
    private void trimHistory(){
        if (history.size() >= 100) {
            history.subList(0,40).clear();
        }
    }

    public void removeHistory(Pair<String,String> scopeTargetUrl) {
        if (null == scopeTargetUrl || history.isEmpty()) {
            return;
        }

        for (int i = history.size() - 1; i >= 0; --i) {
            // Compared by reference, so only the same Pair instance given to addHistory is
            // removed, searching newest first.
            if (scopeTargetUrl == history.get(i)) {
                history.remove(i);
                break;
            }
        }
    }

    /**
     * @param scope
     * @return 空字符串没找到
     */
    public String findLastTarget(String scope) {
        if (history.isEmpty() || TextUtils.isEmpty(scope)) {
            return "";
        }

        // 找最后一个
        for (int i = history.size() - 1; i >= 0; --i) {
            Pair<String,String> item = history.get(i);
            // The newest entry wins when a class has several URLs.
            if (item.first.equals(scope)) {
                return item.second;
            }
        }

        return "";
    }

    public void addRoute(String pattern, ActivityRoute target) {
        routes.add(new RoutePattern(pattern, target));
    }

    public void addRedirect(String pattern, RouteRedirect redirect) {
        redirects.add(new RoutePattern(pattern, redirect));
    }

    /**
     * Returns the first pattern's match in list order; later patterns are not tried once one
     * matches.
     */
    private RouteMatch match(List<RoutePattern> patterns, String url) {
        if (null == patterns || patterns.size() == 0) {
            return  null;
        }

        Uri uri = Uri.parse(url);
        RouteMatch match = null;
        int size = patterns.size();
        for (int i = 0; i < size; ++i) {
            RoutePattern pattern = patterns.get(i);
            match = pattern.match(uri);
            if (null != match) {
                break;
            }
        }

        return match;
    }

    /**
     * Keeps resolving while a redirect returns a new non-null URL, so chained redirects end at a
     * URL that no redirect changes; the redirect's path and query params are handed to resolve.
     */
    private String resolveRedirect(String url) {
        RouteMatch match = match(redirects, url);
        if (null == match) {
            return url;
        }

        Params params = new Params(match.params);
        RouteRedirect redirect = (RouteRedirect)match.target;
        String newUrl = redirect.resolve(url, params);
        if (null != newUrl && !newUrl.equals(url)) {
            return resolveRedirect(newUrl);
        }

        return url;
    }
}
