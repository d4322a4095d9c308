/*
 * Stand-in for Alibaba Cloud HTTPDNS (com.alibaba.sdk.android.httpdns, not on a public registry):
 * the entry point that hands out one service per account id. The stand-in's service resolves
 * through the system resolver instead of Alibaba's HTTP DNS servers.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HttpDns {
    private static final Map<String, HttpDnsService> services = new HashMap<>();

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        HttpDnsService service = services.get(accountId);
        if (null == service) {
            service = new HttpDnsService();
            services.put(accountId, service);
        }
        return service;
    }
}
