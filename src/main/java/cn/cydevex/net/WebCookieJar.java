/*
 * Shares cookies between OkHttp and the Android WebView CookieManager, keyed by host only. Cookies
 * from responses are written as their string form under the host, and requests read back the
 * host's cookie header, split it on ';' and parse each piece against the request URL. Errors from
 * CookieManager are logged, not thrown, and a failed or empty read gives an empty list.
 */
package cn.cydevex.net;

import android.text.TextUtils;
import android.webkit.CookieManager;

import cn.cydevex.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class WebCookieJar implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
        CookieManager manager = CookieManager.getInstance();

        String host = httpUrl.host();

        try {
            manager.setAcceptCookie(true);

            for (Cookie cookie : cookies) {
                manager.setCookie(host,cookie.toString());
            }


        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
        CookieManager manager = CookieManager.getInstance();

        String host = httpUrl.host();
        String cookieString = null;

        try {
            cookieString = manager.getCookie(host);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        if (!TextUtils.isEmpty(cookieString)) {
            String[] cookieStrings = cookieString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieStrings.length);
            for(String cookieItem : cookieStrings) {
                Cookie cookie = Cookie.parse(httpUrl, cookieItem);
                cookies.add(cookie);
            }

            return cookies;

        } else {

            return Collections.emptyList();
        }
    }
}
