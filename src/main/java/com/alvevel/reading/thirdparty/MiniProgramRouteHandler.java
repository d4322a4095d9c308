/*
 * Registers, when run as a Callback2, a router route that opens a WeChat mini program by passing
 * the route's id segment and an optional URL-encoded path parameter to
 * WeChatHelper.launchMiniProgram.
 */
package com.alvevel.reading.thirdparty;

import android.app.Activity;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.utils.WeChatHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MiniProgramRouteHandler implements Callback2 {

  @Override
  public void run() {
    registerRoute();
  }

  private void registerRoute() {
    Router.getInstance().addRoute("/weixin/miniprogram/:id", new Router.ActivityRoute() {
      @Override
      public boolean launch(Activity activity, Params params) {
        String path = params.getString("path");
        String id = params.getString("id");
        try {
          if (path != null) {
            // Decoding runs only when path is present; if it throws UnsupportedEncodingException,
            // path keeps its encoded value and is still passed on.
            path = URLDecoder.decode(path, "utf-8");
          }
        } catch (UnsupportedEncodingException e) {
          // ignored
        }
        WeChatHelper.launchMiniProgram(activity, id, path);
        // The route is always reported as handled, whatever the launch does.
        return true;
      }
    });
  }

}
