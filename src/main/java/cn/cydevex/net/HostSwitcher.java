/*
 * Rewrites request URLs onto backup hosts when a host fails. Groups of interchangeable hosts are
 * fetched from the server into domains at init, and again after a reconnect while none are loaded;
 * each request gets a DefaultHostRetryPolicy, which finds the group holding its URL's host and
 * asks pickHost for a replacement. Policies report back through onSuccess and onFailure, which
 * clear or set entries in the shared unavailableHosts map, so later picks for every request prefer
 * hosts that have not failed. init must run first so that network errors can be recognised.
 */
package cn.cydevex.net;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态切换备用域名
 * 1. 支持动态域名列表
 * 2. 支持重试时的域名切换
 */
public class HostSwitcher {

    public interface HostRetryPolicy {
        /**
         * 下一个url
         * @return 空: 已无法重试,反之可重试
         */
        String nextUrl();

        /**
         * 先访问canRetry, 再访问nextUrl
         * @return
         */
        boolean canRetry();

        /**
         * 请求成功时调用
         * @param url
         */
        void onSuccess(String url);

        void onFailure(String url, Throwable error);
    }

    private static class HostInfo {
        String host;
        long unavailableTime;

        @Override
        public String toString() {
            return "HostInfo -> host: " + host + " unavailableTime: " + unavailableTime;
        }
    }
    /**
     * One group of interchangeable hosts, taken from the domainlist array of a server item; empty
     * entries are dropped.
     */
    private static class DomainList {
        private ArrayList<String> hosts;
        DomainList() {
            hosts = new ArrayList<>();
        }

        void parse(JSONObject json) {
            JSONArray domains = json.optJSONArray("domainlist");
            hosts.clear();

            if (null == domains || domains.length() == 0) {
                return;
            }

            for (int i = 0, len = domains.length(); i < len; ++i) {
                String host = domains.optString(i);
                if (null != host && host.length() > 0) {
                    hosts.add(host);
                }
            }
        }

        public boolean contains(String host) {
            return hosts.contains(host);
        }
    }

    private static HostSwitcher instance;
    static {
        instance = new HostSwitcher();
    }
    public static HostSwitcher getInstance() {
        return instance;
    }

    private Context context;
    private int maxRetries; // 最多重试某个HOST
    private ArrayList<DomainList> domains; // 多个Group的域名
    private HashMap<String, HostInfo> unavailableHosts; // 不可用的地址.

    public HostRetryPolicy createRetryPolicy(String url) {
        return new DefaultHostRetryPolicy(this,url);
    }

    private static class DefaultHostRetryPolicy implements HostRetryPolicy {

        private int retryCount; // 已经重试的次数
        private HostSwitcher owner;
        private String url;
        private String host;
        private boolean retryExhausted; // 出现非网络错误后不再重试

        public DefaultHostRetryPolicy(HostSwitcher owner, String url) {
            retryCount = 0;
            retryExhausted = false;
            this.url = url;
            this.owner = owner;

            if (null == url || url.length() == 0) {
                this.url = "";
                this.host = "";
            } else {
                this.host = Uri.parse(url).getHost();
            }

        }

        /**
         * The first call always returns a URL; if the host is in no group, or its group is empty,
         * the original URL comes back unchanged, otherwise the first occurrence of the host text
         * in the URL is swapped for the host pickHost chooses.
         */
        @Override
        public String nextUrl() {
            if (!canRetry()) {
                return null;
            }
            ++retryCount; // 开始下次重试
            DomainList group = owner.findDomainList(host);
            if (null == group || group.hosts.size() == 0) {
                return url;
            }

            String targetHost = owner.pickHost(group.hosts);
            return url.replaceFirst(host,targetHost);
        }

        /**
         * Worked example with maxRetries 3 and a group of 2 hosts: the limit is min(3, 2) = 2, so
         * canRetry is true at retryCount 0 and 1 and false at 2, letting nextUrl hand out two URLs
         * in total.
         */
        @Override
        public boolean canRetry() {
            if (0 == retryCount) {
                return true;
            }

            if (retryExhausted) {
                return false;
            }

            // Attempts after the first need a group for the original host, so a URL outside every
            // group is tried once only.
            DomainList group = owner.findDomainList(host);
            if (null == group || group.hosts.size() == 0) {
                return false;
            }

            int maxRetries = Math.min(owner.maxRetries, group.hosts.size());
            // +1 表示第一次也算
            if (retryCount + 1 > maxRetries) {
                return false;
            }

            String targetHost = owner.pickHost(group.hosts);
            return null != targetHost && targetHost.length() != 0;
        }

        @Override
        public void onSuccess(String url) {
            if (null == url) {
                return;
            }

            Uri uri = Uri.parse(url);
            if (null == uri) {
                return;
            }

            String host = uri.getHost();
            // Passing true removes the host from unavailableHosts, so pickHost can choose it first
            // again.
            owner.setHostUnavailable(host,true);
        }

        @Override
        public void onFailure(String url, Throwable error) {
            // 只对网络相关的错误更换host.
            // 其他错误比如: 404之类, 更换Host没有意义.
            if (!isNetworkError(error)) {
                // Any non-network error ends retrying for this policy; canRetry then returns false
                // from the second attempt on.
                retryExhausted = true;
                return;
            }

            if (null == url) {
                return;
            }

            Uri uri = Uri.parse(url);
            if (null == uri) {
                return;
            }

            String host = uri.getHost();
            // Records the failed host with the current time; pickHost avoids it while hosts that
            // have not failed remain.
            owner.setHostUnavailable(host,false);
        }

        /**
         * Counts as a network error only when init has set a context, the device reports a
         * connection, and the error is an IOException, which includes UnknownHostException; with
         * no connection the failure is not blamed on the host.
         */
        private boolean isNetworkError(Throwable error) {
            if (null == owner.context) {
                return false;
            }

            boolean connectAvailable = NetworkUtils.isConnected(owner.context) || NetworkUtils.isWifiConnected(owner.context);

            return connectAvailable && (error instanceof IOException || error instanceof UnknownHostException);
        }
    }
    private static String TAG = "HostSwitcher";

    private HostSwitcher() {
        domains = new ArrayList<>();
        unavailableHosts = new HashMap<>();
        // Default cap on attempts per request, further limited by the group size in canRetry.
        maxRetries = 3;
    }

    public void init(Context context) {
        // Keeps the application context rather than the Context passed in, then starts loading the
        // host groups.
        this.context = context.getApplicationContext();
        startMonitoring();
    }

    /**
     * available true removes the host from the map; false records it with the current time, and a
     * later failure overwrites the earlier time.
     */
    void setHostUnavailable(String host, boolean available) {
        if (null == host || host.length() == 0) {
            return;
        }

        if (available) {
            unavailableHosts.remove(host);
        } else {
            HostInfo hostInfo = new HostInfo();
            hostInfo.host = host;
            hostInfo.unavailableTime = System.currentTimeMillis();
            unavailableHosts.put(host,hostInfo);
        }
    }

    /**
     * Returns the first group, in server order, that lists the host; a null or empty host, or one
     * in no group, gives null.
     */
    DomainList findDomainList(String host) {
        if (null == host || host.length() == 0) {
            return null;
        }
        for (int i = 0, len = domains.size(); i < len; ++i) {
            DomainList group = domains.get(i);
            if (null == group) {
                continue;
            }

            if (group.contains(host)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The first host missing from unavailableHosts wins; if every host has failed, the one marked
     * longest ago is returned. Example: hosts a, b, c failed at times 200, 100, 150 give b; if c
     * had never failed, c would be returned as soon as it is reached.
     */
    String pickHost(ArrayList<String> hosts) {
        if (null == hosts || hosts.size() == 0) {
            return null;
        }

        long unavailableTime = 0;
        String mostAvailableHost = null;
        for (int i = 0, len = hosts.size(); i < len; ++i) {
            String host = hosts.get(i);
            if (null == host || host.length() == 0) {
                continue;
            }

            // 优先用没有出错的
            if (!unavailableHosts.containsKey(host)) {
                return host;
            } else {
                // 否则用出错时间最早的host
                HostInfo info = unavailableHosts.get(host);
                if (null == mostAvailableHost || unavailableTime > info.unavailableTime) {
                    unavailableTime = info.unavailableTime;
                    mostAvailableHost = host;
                }
            }
        }

        return mostAvailableHost;
    }

    /**
     * Fetches once right away and again on each reconnect while no groups are loaded, so a failed
     * first fetch is retried when the network returns.
     */
    private void startMonitoring() {
        NetworkMonitor.addListener(new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkChange(boolean connected, int type, int subType) {
                // 联网后, 如果本地没有host group. 那么拉取列表
                if (!connected) {
                    return;
                }

                if (null != domains && domains.size() == 0) {
                    fetchDomainList();
                }
            }
        });
        fetchDomainList();
    }

    private void fetchDomainList() {
        NetworkClient client = NetworkClient.getInstanceOrThrow();
        JSONObject body = new JSONObject();
        client.postAsync("/appconfig/resource/reserve/domain/list", body, new NetworkClient.AsyncRequest.ResultCallback() {
            @Override
            public void onResult(NetworkClient.HttpResponse r) {
                if (!r.success || null == r.data) {
                    return;
                }

                JSONObject ent = r.data.optJSONObject("ent");
                if (null == ent) {
                    return;
                }

                // The old groups are dropped only after a response with an ent object arrives, so
                // a failed request keeps the current list.
                domains.clear();
                JSONArray items = ent.optJSONArray("items");
                for (int i = 0, itemsCount = (null == items) ? 0 : items.length(); i < itemsCount; ++i) {
                    JSONObject item = items.optJSONObject(i);
                    if (null == item) {
                        continue;
                    }

                    DomainList group = new DomainList();
                    group.parse(item);
                    domains.add(group);
                }
            }
        });
    }
}
