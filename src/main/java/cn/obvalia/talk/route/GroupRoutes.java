/*
 * Registers class-group routes with the shared Router: group chat, creation, info and member
 * screens, name and sign edits, homework assignment, history, completion and checking, rankings,
 * invitations, parent control and class recommendations. Placeholders in a pattern such as
 * :dialog_id are read from Params under the same name, next to other named values the caller
 * supplies. Routes built without a target class either record the screen in the Router history
 * themselves when they start it or hand off to MainActivity. Every launch returns true except
 * group creation with a gtype other than 1.
 */
package cn.obvalia.talk.route;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import cn.cydevex.data.Params;
import cn.cydevex.event.Callback2;
import cn.cydevex.route.Router;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.ui.group.GroupCreateActivity;
import cn.obvalia.talk.ui.group.GroupInfoActivity;
import cn.obvalia.talk.ui.group.GroupMemberActivity;
import cn.obvalia.talk.ui.group.GroupModifyNameActivity;
import cn.obvalia.talk.ui.group.GroupModifySignActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.search.SearchClassActivity;

import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.classroom.ui.ApplyAuthListActivity;
import com.alvevel.reading.classroom.ui.ClassCreateSuccessActivity;
import com.alvevel.reading.classroom.ui.ClassRankActivity;
import com.alvevel.reading.classroom.ui.EnterClassListActivity;
import com.alvevel.reading.classroom.ui.PhoneInviteTeacherActivity;
import com.alvevel.reading.classroom.ui.TotalRankListActivity;
import com.alvevel.reading.classroom.ui.homework.AssignHomeworkActivity;
import com.alvevel.reading.classroom.ui.homework.ClassHomeworkProductListActivity;
import com.alvevel.reading.classroom.ui.homework.HistoryHomeworkActivity;
import com.alvevel.reading.classroom.ui.homework.HomeworkCheckActivity;
import com.alvevel.reading.classroom.ui.homework.HomeworkCompletenessActivity;
import com.alvevel.reading.classroom.ui.parentcontrol.ParentControlMainActivity;

public class GroupRoutes implements Callback2 {

  @Override
  public void run() {
    registerRoutes();
  }

  private void registerRoutes() {

    Router.getInstance().addRoute("/im/chat/group/:dialog_id", new Router.ActivityRoute() {
      @Override
      public boolean launch(Activity activity, Params params) {
        long dialogId = params.getLong("dialog_id");
        int work = params.getInt("work");
        // The chat manager is given a GroupInfo holding only the dialog id, so the chat item comes
        // from the manager rather than from values in params.
        ChatItem chatItem = ChatManager.getInstance().getOrCreateGroupChat(new GroupInfo(dialogId));
        ChatItemData chatItemData = new ChatItemData(chatItem);
        // work 1 sets type 1 on the item before resolveTargetClass and createIntent see it; any
        // other work value leaves the item's type as built.
        if (work == 1) {
          chatItemData.setType(1);
        }
        // Same decision as the single-chat route in ChatRoutes, made at once with no network
        // request: a returned class is stored in history with the route tag and login opens;
        // otherwise the chat intent is started if createIntent gives one.
        Class targetClass = ChatActivity.resolveTargetClass(chatItemData);
        if (targetClass != null) {
          Router.getInstance().addHistory(new Pair<>(targetClass.getName(), params.getTag()));
          LoginActivity.routeToLogin(activity);
        } else {
          Intent intent = ChatActivity.createIntent(activity, chatItemData);
          if (intent != null) {
            Router.getInstance().addHistory(new Pair<>(ChatActivity.class.getName(), params.getTag()));
            activity.startActivity(intent);
          }
        }
        return true;
      }
    });


    Router.getInstance().addRoute("/im/group/create", new Router.ActivityRoute() {
      @Override
      public boolean launch(Activity activity, Params params) {
          int gtype = params.getInt("gtype");
          // Only gtype 1 is handled; for any other value nothing is recorded and false tells the
          // Router the path was not handled. Example: gtype 2 returns false.
          if (gtype == 1) {
              Router.getInstance().addHistory(new Pair<>(GroupCreateActivity.class.getName(), params.getTag()));
              GroupCreateActivity.start(activity);
              return true;
          }

          return false;
      }
    });


    Router.getInstance().addRoute("/im/group/info/:dialog_id", new Router.ActivityRoute(GroupInfoActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // group is handed over as the untyped object from Params; the dialog_id in the path is not
        // read here.
        GroupInfoActivity.start(activity, params.get("group"));
        return true;
      }
    });


    Router.getInstance().addRoute("/im/group/members/:dialog_id", new Router.ActivityRoute(GroupMemberActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // As with the info route, the group object comes from params and the path's dialog_id is
        // not read.
        GroupMemberActivity.startFromObject(activity, params.get("group"));
        return true;
      }
    });


    Router.getInstance().addRoute("/im/group/modify/name/:dialog_id", new Router.ActivityRoute(GroupModifyNameActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // The name comes from params and the group id from the :dialog_id segment of the path.
        String name = params.getString("name");
        GroupModifyNameActivity.startModifyName(activity,
                params.getLong("dialog_id"),
                name);
        return true;
      }
    });


    Router.getInstance().addRoute("/im/group/modify/sign/:dialog_id", new Router.ActivityRoute(GroupModifySignActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // As with the name route, the sign text comes from params and the group id from the path.
        String sign = params.getString("sign");
        GroupModifySignActivity.startModifySign(activity,
                params.getLong("dialog_id"),
                sign);
        return true;
      }
    });


    Router.getInstance().addRoute("/im/group/created", new Router.ActivityRoute(ClassCreateSuccessActivity.class) {
      @Override
      public boolean launch(Activity activity, Params params) {
        // The created group's data is handed over as the untyped object from Params.
        ClassCreateSuccessActivity.launchFromData(activity, params.get("group"));
        return true;
      }
    });


    Router.getInstance().addRoute("/im/group/homework/assign/:dialog_id",
        new Router.ActivityRoute(AssignHomeworkActivity.class) {
          @Override
          public boolean launch(Activity activity, Params params) {

            // max_count and request_code come from params, the group id from the path.
            AssignHomeworkActivity.startAssign(activity,
                params.getLong("dialog_id"),
                params.getInt("max_count"),
                params.getInt("request_code"));
            return true;
          }
        });


    Router.getInstance().addRoute("/im/group/homework/history/:dialog_id",
        new Router.ActivityRoute(HistoryHomeworkActivity.class) {
          @Override
          public boolean launch(Activity activity, Params params) {
            HistoryHomeworkActivity.startHistory(activity, params.getLong("dialog_id"));
            return true;
          }
        });

 Router.getInstance().addRoute("/im/group/homework/topic/done/:topic_id",
        new Router.ActivityRoute(HomeworkCompletenessActivity.class) {
          @Override
          public boolean launch(Activity activity, Params params) {

            // topic_id is read under the same name as the :topic_id placeholder in the path.
            HomeworkCompletenessActivity.startCompleteness(activity, params.getLong("topic_id"));
            return true;
          }
        });


    Router.getInstance().addRoute("/im/group/rank/:dialog_id",
        new Router.ActivityRoute(TotalRankListActivity.class) {
          @Override
          public boolean launch(Activity activity, Params params) {

            // Shares its path prefix with /im/group/rank below but is a separate pattern: this one
            // takes a dialog id and opens TotalRankListActivity, while the bare path opens
            // ClassRankActivity.
            TotalRankListActivity.startRankList(activity, params.getLong("dialog_id"));
            return true;
          }
        });

      // ChatRoutes registers this same path with the same screen class and launch call.
      Router.getInstance().addRoute("/im/group/search",
              new Router.ActivityRoute(SearchClassActivity.class) {
                  @Override
                  public boolean launch(Activity activity, Params params) {

                      SearchClassActivity.launch(activity);
                      return true;
                  }
              });

      Router.getInstance().addRoute("/im/group/main",
              new Router.ActivityRoute() {
                  @Override
                  public boolean launch(Activity activity, Params params) {
                      // Opens MainActivity with 1, where the /achievement/main route passes 3.
                      MainActivity.launcher.start(activity, 1);
                      return true;
                  }
              });

      Router.getInstance().addRoute("/im/group/homework/done/:bussid",
              new Router.ActivityRoute(ClassHomeworkProductListActivity.class) {
                  @Override
                  public boolean launch(Activity activity, Params params) {
                      // bussid is read under the name of the :bussid placeholder and handed to the
                      // activity's LAUNCHER.
                      long bussid = params.getLong("bussid");
                      ClassHomeworkProductListActivity.LAUNCHER.launch(activity, bussid);
                      return true;
                  }
              });


    Router.getInstance().addRoute("/im/group/:dialog_id/homework/check/all/:workid",
        new Router.ActivityRoute(HomeworkCheckActivity.class) {
          @Override
          public boolean launch(Activity activity, Params params) {

            // workid and dialog_id both come from path placeholders; type is a separate params
            // value.
            long workId = params.getLong("workid");
            long groupId = params.getLong("dialog_id");
            int type = params.getInt("type");
            // type 0 opens the student view; every other value, such as 1 or 2, opens the teacher
            // view with the same group and work ids.
            if (type == 0) {
              HomeworkCheckActivity.openStudentView(activity, groupId, workId);
            } else {
              HomeworkCheckActivity.openTeacherView(activity, groupId, workId);
            }

            return true;
          }
        });

      Router.getInstance().addRoute("/im/group/invite/creation",
              new Router.ActivityRoute(PhoneInviteTeacherActivity.class) {
                  @Override
                  public boolean launch(Activity activity, Params params) {
                      // showauthapply defaults to false when absent; awardtext is read without a
                      // default.
                      PhoneInviteTeacherActivity.launch(activity,
                              params.getString("awardtext"),
                              params.getBoolean("showauthapply", false));
                      return true;
                  }
              });



      Router.getInstance().addRoute("/im/group/rank",
              new Router.ActivityRoute(ClassRankActivity.class) {
                  @Override
                  public boolean launch(Activity activity, Params params) {
                      ClassRankActivity.start(activity);
                      return true;
                  }
              });

      Router.getInstance().addRoute("/im/group/parentcontrol",
              new Router.ActivityRoute(ParentControlMainActivity.class) {
                  @Override
                  public boolean launch(Activity activity, Params params) {
                      ParentControlMainActivity.start(activity);
                      return true;
                  }
              });

      Router.getInstance().addRoute("/im/group/authclass/apply",
              new Router.ActivityRoute(ApplyAuthListActivity.class) {
                  @Override
                  public boolean launch(Activity activity, Params params) {
                      // This route reads the group id from group_id, not dialog_id, and its path
                      // has no placeholder, so the caller must put the id in params.
                      ApplyAuthListActivity.start(activity, params.getLong("group_id"));
                      return true;
                  }
              });

      Router.getInstance().addRoute("/im/group/recommend",
              new Router.ActivityRoute(EnterClassListActivity.class) {
                  @Override
                  public boolean launch(Activity activity, Params params) {
                      // Both values have explicit defaults: an empty award text and false for the
                      // auth apply flag when the keys are absent.
                      EnterClassListActivity.start(activity,
                              params.getString("extra_awardtext", ""),
                              params.getBoolean("extra_show_auth_apply", false));
                      return true;
                  }
              });
  }
}
