/*
 * Stand-in for Alibaba Cloud HTTPDNS (com.alibaba.sdk.android.httpdns, not on a public registry):
 * the filter the app gives the service to turn HTTPDNS off for a host (for example behind a proxy).
 */
package com.alibaba.sdk.android.httpdns;

public interface DegradationFilter {
    /** True: do not answer this host from HTTPDNS; the caller resolves it itself. */
    boolean shouldDegradeHttpDNS(String hostName);
}
