/*
 * Registers the picture-book deep-link paths with the shared Router. Each path is bound to an
 * ActivityRoute whose launch reads Params and starts the matching screen. Registration happens
 * only when run is called through Callback2, so none of these paths resolve before that call.
 * Every launch returns true to report the link handled, except the detail route, which returns
 * false for a book id of 0. Path segments written as :name are read back from Params under that
 * name, such as book_id or topic_id.
 */
package com.alvevel.reading.book;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;

import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.book.ui.SearchBookAndUserActivity;
import com.alvevel.reading.book.ui.SearchBookAndUserMoreActivity;
import com.alvevel.reading.book.vip.ui.VipBookTopicDetailActivity;
import com.alvevel.reading.book.vip.ui.VipBookTopicListActivity;
import com.alvevel.reading.level.BookDifficultyListActivity;
import com.alvevel.reading.productaudioplay.ui.AlbumListActivity;
import com.alvevel.reading.vip.ui.VipExchangeActivity;

public class PictureBookRouter implements Callback2 {
    @Override
    public void run() {
        registerRoutes();
    }

    /**
     * Calls addRoute once for each of the ten paths on the Router singleton; that singleton is the
     * only state the routes share.
     */
    private void registerRoutes() {
        Router.getInstance().addRoute("/picturebook/detail/:book_id", new Router.ActivityRoute() {
            @Override
            public boolean launch(Activity activity, Params params) {
                long bookId = params.getLong("book_id");
                // A book id of 0 is treated as no book. The route declines, so no history entry is
                // added and no screen opens.
                if (bookId == 0) {
                    return false;
                }
                // The history entry pairs the detail activity's class name with the link's tag,
                // and it is added before the screen starts.
                Router.getInstance().addHistory(new Pair<String, String>(PictureBookDetailActivity.class.getName(), params.getTag()));
                PictureBookDetailActivity.startDetail(activity, bookId);
                return true;
            }
        });

        // The :level_id segment is never read here, so this path opens the same difficulty list as
        // /picturebook/difficulty/list.
        Router.getInstance().addRoute("/picturebook/list/:level_id", new Router.ActivityRoute(BookDifficultyListActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                // Any non-zero guide value turns guide mode on: guide=2 gives true. A missing
                // value defaults to 0, so guide stays off.
                boolean guide = params.getInt("guide", 0) != 0;
                BookDifficultyListActivity.launch(activity, guide);
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/difficulty/list", new Router.ActivityRoute(BookDifficultyListActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                boolean guide = params.getInt("guide", 0) != 0;
                BookDifficultyListActivity.launch(activity, guide);
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/search", new Router.ActivityRoute(SearchBookAndUserActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                SearchBookAndUserActivity.startSearchActivity(activity);
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/search/book/more", new Router.ActivityRoute(SearchBookAndUserMoreActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                // search_word is passed through Uri.decode, so a percent-encoded word such as one
                // containing %20 arrives with a space.
                SearchBookAndUserMoreActivity.openBookSearchMore(activity, Uri.decode(params.getString("search_word")));
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/search/user/more", new Router.ActivityRoute(SearchBookAndUserMoreActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                SearchBookAndUserMoreActivity.openUserSearchMore(activity, Uri.decode(params.getString("search_word")));
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/vip/list/:topic_id", new Router.ActivityRoute(VipBookTopicDetailActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                // The topic id comes from the :topic_id segment, while pic and route are passed on
                // exactly as read from Params.
                VipBookTopicDetailActivity.startTopicDetail(activity, params.getLong("topic_id"), params.getString("pic"), params.getString("route"));
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/vip/exchange", new Router.ActivityRoute(VipExchangeActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                VipExchangeActivity.launchExchange(activity, params.getString("code"), params.getInt("request_code"));
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/vip/topic/list", new Router.ActivityRoute(VipBookTopicListActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                VipBookTopicListActivity.startTopicList((Context) activity);
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/album/topic/list", new Router.ActivityRoute(VipBookTopicListActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                // Opens the album list through the static launcher of AlbumListActivity, passing
                // the activity as its Context.
                AlbumListActivity.launcher.launch((Context) activity);
                return true;
            }
        });
    }
}
