/*
 * Stand-in for Alibaba Cloud HTTPDNS (com.alibaba.sdk.android.httpdns, not on a public registry):
 * the service with the members NetworkClient calls. Addresses come from the system resolver and are
 * cached per host for a minute; getIpsByHostAsync answers from the cache at once (null when nothing
 * is cached) and refreshes missing or expired entries in the background, as the real service does.
 */
package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsService {
    private static final long TTL_MS = 60 * 1000;

    private final Map<String, Entry> cache = new HashMap<>();
    private final Set<String> resolving = new HashSet<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean expiredIpEnabled;
    private volatile DegradationFilter degradationFilter;

    private static class Entry {
        final String[] ips;
        final long expiresAt;

        Entry(String[] ips, long expiresAt) {
            this.ips = ips;
            this.expiresAt = expiresAt;
        }
    }

    HttpDnsService() {
    }

    /** With true, an expired entry is still returned while its refresh runs. */
    public void setExpiredIPEnabled(boolean enabled) {
        expiredIpEnabled = enabled;
    }

    public void setDegradationFilter(DegradationFilter filter) {
        degradationFilter = filter;
    }

    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolveLater(host);
        }
    }

    public String[] getIpsByHostAsync(String host) {
        DegradationFilter filter = degradationFilter;
        if (null != filter && filter.shouldDegradeHttpDNS(host)) {
            return null;
        }

        Entry entry;
        synchronized (cache) {
            entry = cache.get(host);
        }
        boolean expired = null == entry || entry.expiresAt < System.currentTimeMillis();
        if (expired) {
            resolveLater(host);
        }
        if (null == entry || (expired && !expiredIpEnabled)) {
            return null;
        }
        return entry.ips;
    }

    private void resolveLater(final String host) {
        synchronized (cache) {
            if (!resolving.add(host)) {
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(host);
                    String[] ips = new String[addresses.length];
                    for (int i = 0; i < addresses.length; i++) {
                        ips[i] = addresses[i].getHostAddress();
                    }
                    synchronized (cache) {
                        cache.put(host, new Entry(ips, System.currentTimeMillis() + TTL_MS));
                    }
                } catch (UnknownHostException e) {
                    // Left uncached: the caller falls back to its own lookup and asks again later.
                } finally {
                    synchronized (cache) {
                        resolving.remove(host);
                    }
                }
            }
        });
    }
}
