/*
 * Registers instant-messaging routes with the shared Router: single and group chats, message
 * lists, search, notices, group applications and member pickers. Most launches just pass Params
 * values to a screen's start method, but the single-chat route first fetches the other user's info
 * from the server and chooses between the chat screen and login once the reply arrives. Routes
 * built without a target class record the screen and the route tag in the Router history
 * themselves before starting it. A launch that returns false tells the Router the path was not
 * handled.
 */
package cn.obvalia.talk.route;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.ui.comment.CommentMessageActivity;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.group.GroupApplyMessageActivity;
import cn.obvalia.talk.ui.message.MessageActivity;
import cn.obvalia.talk.ui.message.SearchUserInfoActivity;
import cn.obvalia.talk.ui.message.chat.AtMemberListActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.search.SearchClassActivity;

import com.alvevel.reading.shellpager.ui.ShellPaperDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoutes implements Callback2 {

    @Override
    public void run() {
        registerRoutes();
    }

    private void registerRoutes() {

        Router.getInstance().addRoute("/im/chat/single/:uid", new Router.ActivityRoute() {
            @Override
            public boolean launch(final Activity activity, final Params params) {
                long uid = params.getLong("uid");
                // A uid of 0 is rejected with false before any dialog or request is made, so
                // nothing is shown for it.
                if (uid == 0) {
                    return false;
                }

                JSONObject sendData = new JSONObject();
                try {
                    sendData.put("owner", uid);

                } catch (JSONException e) {
                    // The key is a fixed non-null name, so put is not expected to throw; the
                    // checked exception is wrapped so launch needs no throws clause.
                    throw new RuntimeException(e);
                }

                // The dialog is shown before the request and dismissed first thing in the
                // callback, on success and failure alike, so it does not stay up after a reply.
                LoadingDialog.show(activity);
                ApiHelper.sendRequest("/account/userinfo", sendData, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        LoadingDialog.dismiss(activity);
                        if (task.result.success) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.fromJson(task.result.data.optJSONObject("userinfo"));
                            ChatItemData item = new ChatItemData(userInfo);
                            // When resolveTargetClass returns a class, that class is recorded in
                            // history with this route's tag and the login flow opens in place of
                            // the chat; only a null result leads on to createIntent.
                            Class targetClass = ChatActivity.resolveTargetClass(item);
                            if (targetClass != null) {
                                Router.getInstance().addHistory(new Pair<>(targetClass.getName(), params.getTag()));
                                LoginActivity.routeToLogin(activity);
                            } else {
                                Intent intent = ChatActivity.createIntent(activity, item);
                                // A null intent ends the flow with nothing shown: no history is
                                // added and no screen starts.
                                if (intent != null) {
                                    Router.getInstance().addHistory(new Pair<>(ChatActivity.class.getName(), params.getTag()));
                                    activity.startActivity(intent);
                                }
                            }

                        } else {
                            ToastUtil.show(task.result.errorMessage());
                        }
                    }
                });
                // Returns true as soon as the request is sent, so the Router treats the route as
                // handled even if the request later fails and only a toast appears.
                return true;
            }
        });


        Router.getInstance().addRoute("/im/group/apply/:dialog_id", new Router.ActivityRoute() {
            @Override
            public boolean launch(Activity activity, Params params) {
                long dialogId = params.getLong("dialog_id");
                // A dialog_id of 0 returns false; otherwise the visit is recorded in history
                // before GroupApplyActivity starts.
                if (dialogId == 0) {
                    return false;
                }

                Router.getInstance().addHistory(new Pair<>(GroupApplyActivity.class.getName(), params.getTag()));
                GroupApplyActivity.start(activity, dialogId);
                return true;
            }
        });


        Router.getInstance().addRoute("/im/messages", new Router.ActivityRoute(MessageActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                MessageActivity.start(activity);
                return true;
            }
        });


        Router.getInstance().addRoute("/im/messages/search", new Router.ActivityRoute(SearchUserInfoActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                SearchUserInfoActivity.start(activity);
                return true;
            }
        });


        Router.getInstance().addRoute("/im/messages/groupapply", new Router.ActivityRoute(GroupApplyMessageActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                GroupApplyMessageActivity.start(activity);
                return true;
            }
        });


        Router.getInstance().addRoute("/im/messages/notice", new Router.ActivityRoute(CommentMessageActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {

                // chatinfo is handed over as the untyped object from Params, so its type is
                // whatever the caller stored.
                CommentMessageActivity.launch(activity, params.get("chatinfo"));
                return true;
            }
        });

        // ShellPaperDetailActivity.start opens this route, then starts the screen with the paper
        // in its extras: the route only records the visit
        Router.getInstance().addRoute("/im/shellpaper/detail", new Router.ActivityRoute(ShellPaperDetailActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                return true;
            }
        });


        Router.getInstance().addRoute("/im/chat/group/at_list/:dialog_id", new Router.ActivityRoute(AtMemberListActivity.class) {
            @Override
            public boolean launch(Activity activity, Params params) {
                // dialog_id is read under the name of the :dialog_id placeholder in the path
                // pattern, and request_code is passed along with it.
                AtMemberListActivity.startWhenGroupReady(activity, params.getLong("dialog_id"), params.getInt("request_code"));
                return true;
            }
        });

        // GroupRoutes registers this same path with the same screen class and launch call.
        Router.getInstance().addRoute("/im/group/search",
                new Router.ActivityRoute(SearchClassActivity.class) {
                    @Override
                    public boolean launch(Activity activity, Params params) {
                        SearchClassActivity.launch(activity);
                        return true;
                    }
                });
    }
}
