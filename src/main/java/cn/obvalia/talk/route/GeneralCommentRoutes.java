/*
 * Adds a redirect for the general comment detail path: for commenttype 1 with a nonzero bussid the
 * URL becomes the product detail path, so bussid 42 gives /picturebook/product/detail/42; any
 * other case returns the URL unchanged.
 */
package cn.obvalia.talk.route;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;

public class GeneralCommentRoutes implements Callback2 {

  @Override
  public void run() {
    registerRoutes();
  }

  private void registerRoutes() {

    Router.getInstance().addRedirect("/generalcomment/detail", new Router.RouteRedirect() {
      @Override
      public String resolve(String url, Params params) {
        int commenttype = params.getInt("commenttype");
        switch (commenttype) {
          case 1: {
            long bussid = params.getLong("bussid");
            if (bussid == 0) {
              return url;
            } else {
              return "/picturebook/product/detail/" + bussid;
            }
          }
        }

        return url;
      }
    });
  }
}
