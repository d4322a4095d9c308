/*
 * Registers nine routes with the shared Router when run is called, each mapping a path with one
 * named parameter to a picture book screen. The product, official, record and detail handlers
 * return false on a zero id. Otherwise they add a history pair of the target activity's class name
 * and the args tag, then start that activity. The talent show route and the four explanation
 * routes are built with an activity class, add no history and always launch. Nothing is registered
 * until run executes, so it has to run before these paths are opened.
 */
package com.alvevel.reading.product;

import android.app.Activity;
import android.util.Pair;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;

import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.explain.ui.LevelExplainListActivity;
import com.alvevel.reading.explain.ui.LockExplainListActivity;
import com.alvevel.reading.product.ui.detail.ProductDetailActivity;
import com.alvevel.reading.product.ui.pages.PictureBookPagesListeningActivity;
import com.alvevel.reading.product.ui.pages.PictureBookPagesReadingActivity;
import com.alvevel.reading.talentshow.ui.TalentShowActivity;

public class PictureBookRouter implements Callback2 {
    @Override
    public void run() {
        registerRoutes();
    }

    private void registerRoutes() {
        Router.getInstance().addRoute("/picturebook/product/:product_id", new Router.ActivityRoute() {
            @Override
            public boolean launch(final Activity activity, Params args) {
                long productId = args.getLong("product_id");

                // A zero product id makes launch return false and open nothing.
                if (productId == 0) {
                    return false;
                }
                String view = args.getString("view");
                // Only view equal to detail opens product detail; any other or absent view opens
                // listening pages.
                if ("detail".equals(view)) {
                    Router.getInstance().addHistory(
                            new Pair<String, String>(ProductDetailActivity.class.getName(), args.getTag()));
                    ProductDetailActivity.startDetail(activity, productId);
                } else {
                    Router.getInstance().addHistory(new Pair<String, String>(
                            PictureBookPagesListeningActivity.class.getName(), args.getTag()));
                    BookInfo.ScreenType.fromValue(args.getInt("screen"));
                    int requestCode = args.getInt("request_code");
                    // Passes the product type, the request code, and is_trail, which defaults to
                    // false when absent.
                    PictureBookPagesListeningActivity.startProductActivity(
                            activity,
                            productId,
                            args.getInt("product_type"),
                            args.getBoolean("is_trail", false), requestCode);
                }
                return true;
            }
        });

        Router.getInstance().addRoute("/picturebook/product_official/:book_id",
                new Router.ActivityRoute() {
                    @Override
                    public boolean launch(Activity activity, Params args) {
                        long bookId = args.getLong("book_id");
                        if (bookId == 0) {
                            return false;
                        }
                        String view = args.getString("view");
                        // Detail needs both view equal to detail and a nonzero product_id. With
                        // detail but no product id, the handler falls through to listening for the
                        // book id.
                        if ("detail".equals(view) && 0 != args.getLong("product_id")) {
                            Router.getInstance().addHistory(
                                    new Pair<String, String>(ProductDetailActivity.class.getName(), args.getTag()));
                            ProductDetailActivity.startDetail(activity, args.getLong("product_id"));
                        } else {
                            Router.getInstance().addHistory(new Pair<String, String>(
                                    PictureBookPagesListeningActivity.class.getName(), args.getTag()));
                            BookInfo.ScreenType.fromValue(args.getInt("screen"));
                            PictureBookPagesListeningActivity.startForBook(
                                    activity, bookId);
                        }
                        return true;
                    }
                });

        Router.getInstance().addRoute("/picturebook/product/record/:book_id",
                new Router.ActivityRoute() {
                    @Override
                    public boolean launch(Activity activity, Params args) {
                        // The book_id value is what startRecordMode receives. A contest of 1 means
                        // true and any other value false, and scene defaults to 0.
                        long productId = args.getLong("book_id");
                        if (productId == 0) {
                            return false;
                        }
                        Router.getInstance().addHistory(new Pair<String, String>(
                                PictureBookPagesReadingActivity.class.getName(), args.getTag()));
                        int contest = args.getInt("contest");
                        int screen = args.getInt("screen");
                        int scene = args.getInt("scene", 0);
                        BookInfo.ScreenType.fromValue(screen);
                        PictureBookPagesReadingActivity.startRecordMode(
                                activity,
                                productId, contest == 1,scene);
                        return true;
                    }
                });

        Router.getInstance().addRoute("/picturebook/product/show/:period",
                new Router.ActivityRoute(TalentShowActivity.class) {
                    @Override
                    public boolean launch(final Activity activity, Params args) {
                        // Ignores the period parameter and every other argument.
                        TalentShowActivity.openTalentShow(activity);
                        return true;
                    }
                });

        Router.getInstance().addRoute("/picturebook/product/detail/:product_id",
                new Router.ActivityRoute() {
                    @Override
                    public boolean launch(final Activity activity, Params args) {
                        long productId = args.getLong("product_id");

                        if (productId == 0) {
                            return false;
                        }

                        Router.getInstance().addHistory(
                                new Pair<String, String>(ProductDetailActivity.class.getName(), args.getTag()));
                        // This is the detail route itself: startDetail would open this route again,
                        // endlessly, so it opens the screen.
                        ProductDetailActivity.openDetailRoute(activity, productId);
                        return true;
                    }
                });

        Router.getInstance().addRoute("/picturebook/explain/difficulty/list/:difficulty_id",
                new Router.ActivityRoute(LevelExplainListActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params args) {
                        // There is no zero check: any difficulty_id, 0 included, is passed to the
                        // screen.
                        int difficultyId = args.getInt("difficulty_id");
                        LevelExplainListActivity.launch(activity, difficultyId);
                        return true;
                    }
                });

        Router.getInstance().addRoute("/picturebook/explain/lock/difficulty/list/:difficulty_id",
                new Router.ActivityRoute(LockExplainListActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params args) {
                        // Same as the difficulty list route, opening the lock variant instead.
                        int difficultyId = args.getInt("difficulty_id");
                        LockExplainListActivity.launch(activity, difficultyId);
                        return true;
                    }
                });
        Router.getInstance().addRoute("/picturebook/explain/list/:level_id",
                new Router.ActivityRoute(LevelExplainListActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params args) {
                        // Passes level_id unchecked, so 0 also launches.
                        LevelExplainListActivity.launch(activity, args.getInt("level_id"));
                        return true;
                    }
                });

        Router.getInstance().addRoute("/picturebook/explain/lock/list/:level_id",
                new Router.ActivityRoute(LockExplainListActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params args) {
                        // Mirrors the level list route, opening the lock variant.
                        LockExplainListActivity.launch(activity, args.getInt("level_id"));
                        return true;
                    }
                });
    }
}
