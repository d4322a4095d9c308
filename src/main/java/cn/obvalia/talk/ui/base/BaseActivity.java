/*
 * Base for the app's screens: onCreate fixes orientation, sets the layout, binds views and
 * registers on the event bus, then calls initData, getViews, initViews and registerListeners in
 * that order, stopping early when initData returns false. Static state tracks the foreground
 * activity, and when the front activity pauses a 3 second timer marks the app as having stayed in
 * the background unless another activity resumes first. The next onResume then calls
 * onSwitchToForeground. Back presses close an open overlay dialog or sheet before the screen
 * finishes, and onDestroy cancels HTTP tasks, unregisters from the bus and releases views.
 */
package cn.obvalia.talk.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.Releasable;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.SDInputAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.XCTipsDlg;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.permission.PermissionHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.dialog.NoTitleAlert;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.widget.NavigationBar;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.DailyTaskPushListener;
import com.alvevel.reading.achievement.ui.BoxOpenedAlert;
import com.alvevel.ui.widgets.NewStandardDlg;
import com.alvevel.ui.widgets.StandardDlg;
import com.alvevel.ui.widgets.WavingProcessDialog;

import de.greenrobot.event.EventBus;

import java.util.Stack;

public abstract class BaseActivity extends FragmentActivity {

  /**
   * The activity between onResume and onPause, or null while none is; being static, it outlives
   * each instance.
   */
  @SuppressLint("StaticFieldLeak")
  private static Activity sFrontActivity;

  /**
   * Set only by the delayed runnable and cleared only by clearStayBackground; while it is true,
   * each onResume calls onSwitchToForeground.
   */
  private static boolean sHasStayBackground;
  protected static long sLongSelectPictureTag;
  /**
   * Runs 3000 ms after the front activity pauses. If another activity resumed in that gap,
   * sFrontActivity is set again and the flag stays false, and onResume also removes the pending
   * runnable.
   */
  private static Runnable sSetBackGroundRunnable = new Runnable() {
    @Override
    public void run() {
      if (sFrontActivity == null) {
        sHasStayBackground = true;
      }
    }
  };

  protected NavigationBar mNavBar;
  protected ViewGroup mRootView;
  private boolean mIsKeyboardShowing;
  private boolean mStoped;

  /**
   * Walks the tree depth first, detaching background drawable callbacks and releasing any
   * Releasable adapter or view, so callbacks do not keep the destroyed screen reachable.
   */
  private static void cleanView(View view) {
    if (null == view) {
      return;
    }

    if (null != view.getBackground()) {
      view.getBackground().setCallback(null);
    }

    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        cleanView(((ViewGroup) view).getChildAt(i));
      }
    }

    if (view instanceof AdapterView<?>) {
      Object obj = ((AdapterView<?>) view).getAdapter();
      if (obj instanceof Releasable) {
        ((Releasable) obj).release();
      }
    }

    if (view instanceof Releasable) {
      ((Releasable) view).release();
    }
  }

  public static Activity getFrontActivity() {
    return sFrontActivity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (canLandscape()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(getLayoutResId());
    ButterKnife.bind(this);
    EventBus.getDefault().register(this);

    // initData runs before any view lookup; returning false finishes the screen without calling
    // the view hooks, though it is already registered on the event bus.
    if (!initData()) {
      finish();
      return;
    }

    // Base views are resolved before the subclass getViews so subclasses can rely on mRootView and
    // mNavBar.
    getBaseViews();
    initBaseViews();

    getViews();
    initViews();
    registerListeners();

    // Needs mRootView, so it must follow getBaseViews.
    monitorKeyboard();
  }

  private void monitorKeyboard() {
    if (!needMonitorKeyboard() || mRootView == null) {
      return;
    }

    mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int screenHeight = DisplayUtil.getScreenHeight(BaseActivity.this);
        Rect r = new Rect();
        //获取当前界面可视部分
        mRootView.getWindowVisibleDisplayFrame(r);
        int showHeight = r.height();
        // The keyboard counts as shown when the visible frame is more than 100dp shorter than the
        // screen; at density 3, 100dp is 300 px, so a 1920 px screen with 1200 px visible (a 720
        // px gap) reports it as shown.
        boolean isKeyboardShowing = screenHeight - showHeight > DisplayUtil.dpToPx(100.0F, BaseActivity.this);
        // Only changes are reported, so subclasses get one callback per show or hide, not one per
        // layout pass.
        if (mIsKeyboardShowing != isKeyboardShowing) {
          mIsKeyboardShowing = isKeyboardShowing;
          onKeyboardStateChange(mIsKeyboardShowing, showHeight);
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    com.umeng.analytics.MobclickAgent.onResume(this);
    // Checked before sFrontActivity is set, so the resuming activity gets onSwitchToForeground;
    // the flag is not cleared here.
    if (sHasStayBackground) {
      this.onSwitchToForeground();
    }
    sFrontActivity = this;
    AppComponents.getChatManager().setForeground(true);
    AppComponents.getMainHandler().removeCallbacks(sSetBackGroundRunnable);
  }

  @Override
  protected void onPause() {
    super.onPause();

    com.umeng.analytics.MobclickAgent.onPause(this);
    // Another activity may already have resumed and taken the slot; in that case this pause
    // changes nothing.
    if (sFrontActivity == this) {
      sFrontActivity = null;
      AppComponents.getChatManager().setForeground(false);
      AppComponents.getMainHandler().postDelayed(sSetBackGroundRunnable, 3000);
    }
  }

  public static void clearStayBackground() {
    sHasStayBackground = false;
  }

  public static boolean hasStayBackground() {
    return sHasStayBackground;
  }

  protected abstract int getLayoutResId();

  protected void onSwitchToForeground() {}

  @Override
  protected void onDestroy() {
    super.onDestroy();

    HttpTask.cancelAll(this);
    EventBus.getDefault().unregister(this);

    cleanView(mRootView);
    System.gc();
  }

  @Override
  public void onBackPressed() {
    // Overlays are attached to the root activity, which differs from this one when the screen is
    // hosted in a parent; each check closes at most one overlay and stops there.
    Activity activity = ActivityHelper.getRootActivity(this);
    if (SDAlertDlg.onBackPressed(activity)) {
      return;
    }

    if (XCActionSheet.onBackPressed(activity)) {
      return;
    }

    if (XCEditSheet.onBackPressed(activity)) {
      return;
    }

    if (SDInputAlertDlg.onBackPressed(activity)) {
      return;
    }


    if (XCTipsDlg.onBackPressed(activity)) {
      return;
    }

    if (NoTitleAlert.dismissIfShown(activity)) {
      return;
    }

    // This check passes this activity rather than the root activity.
    if (BoxOpenedAlert.removeAlert(this)) {
      return;
    }

    if (WavingProcessDialog.onBackPressed(activity)) {
      return;
    }

    super.onBackPressed();
  }

  /**
   * Lighter check for subclasses: it looks at four overlay types on this activity itself and
   * reports whether one was closed, without finishing the screen.
   */
  protected boolean handleBackPress() {
    if (XCActionSheet.onBackPressed(this)) {
      return true;
    }

    if (XCEditSheet.onBackPressed(this)) {
      return true;
    }

    if (XCTipsDlg.onBackPressed(this)) {
      return true;
    }

    if (SDAlertDlg.onBackPressed(this)) {
      return true;
    }

    return false;
  }

  /**
   * Both ids are optional in a layout; a field stays null when its view is missing or of another
   * type.
   */
  private void getBaseViews() {
    View view = findViewById(R.id.rootView);
    if (view instanceof ViewGroup) {
      mRootView = (ViewGroup) view;
    }

    view = findViewById(R.id.navBar);
    if (view instanceof NavigationBar) {
      mNavBar = (NavigationBar) view;
    }
  }

  private void initBaseViews() {
    if (null != mNavBar) {
      if (mNavBar.hasBackView()) {
        mNavBar.getBackView().setOnClickListener(new View.OnClickListener() {
          @Override
          @AutoClick
          public void onClick(View v) {
            ClickTracker.reportClick(v);
            DisplayUtil.hideSoftInput(BaseActivity.this);
            // Skips the back action when the screen is already finishing or destroyed.
            if (!isDestroy()) {
              onBackPressed();
            }
          }
        });
      }

      mNavBar.getRightView().setOnClickListener(new View.OnClickListener() {
        @Override
        @AutoClick
        public void onClick(View v) {
          ClickTracker.reportClick(v);
          onNavBarRightViewClick();
        }
      });
    }
  }

  protected void onNavBarRightViewClick() {}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    resizeDlg();
  }

  /**
   * After a configuration change, dialogs attached to the root view are shown again so they take
   * the new size.
   */
  private void resizeDlg() {
    Activity activity = this;
    if (getParent() != null) {
      activity = getParent();
    }

    ViewGroup viewGroup = ActivityHelper.getRootView(activity);

    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View view = viewGroup.getChildAt(i);
      if (view instanceof StandardDlg) {
        ((StandardDlg) view).reShow();
      }

      if (view instanceof NewStandardDlg) {
        ((NewStandardDlg) view).reShow();
      }
    }
  }

  private void resizeView() {
    View view = LayoutInflater.from(this).inflate(getLayoutResId(), (FrameLayout)
        this.getWindow().getDecorView(), false);
    Stack<View> stack = new Stack<>();
    stack.push(mRootView);

    while (!stack.isEmpty()) {
      View currentView = stack.peek();
      boolean findChild = false;
      if (currentView instanceof ViewGroup) {
        ViewGroup viewGroup = (ViewGroup) currentView;
        if (viewGroup.getChildCount() > 0) {
          for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getTag() == null) {
              stack.push(child);
              child.setTag("aaa");
              findChild = true;
            }
          }
        }
      }

      if (!findChild) {
        View originView = view.findViewById(currentView.getId());
        if (originView != null) {
          currentView.setLayoutParams(originView.getLayoutParams());
        }
        stack.pop();
      }
    }
  }

  protected boolean isStoped() {
    return mStoped;
  }

  public boolean canLandscape() {
    return DisplayUtil.supportLandscape(this);
  }

  /**
   * A finishing screen counts as destroyed; below API 17 Activity.isDestroyed is not available, so
   * the support fragment manager's state is used.
   */
  protected boolean isDestroy() {
    if (isFinishing()) {
      return true;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return isDestroyed();
    }

    return getSupportFragmentManager().isDestroyed();
  }

  /**
   * A null activity counts as destroyed; an activity that is not a BaseActivity is judged by
   * isFinishing alone.
   */
  public static boolean isDestroy(Activity activity) {
    if (activity != null) {
      if (activity instanceof BaseActivity) {
        return ((BaseActivity) activity).isDestroy();
      }

      return activity.isFinishing();
    }
    return true;
  }

  protected abstract boolean initData();

  protected abstract void getViews();

  protected abstract void initViews();

  protected abstract void registerListeners();

  /**
   * greenrobot EventBus calls methods with this name on the main thread; kDestroyAllActivities
   * makes every registered screen finish.
   */
  public void onEventMainThread(EnumValue value) {
    if (ActivityEvent.kDestroyAllActivities == value.getType()) {
      finish();
    }
    DailyTaskPushListener.DailyTaskEvent event = DailyTaskPushListener.DailyTaskEvent.NeedShowDailyTask;
    if (event == value.getType()) {
    }
  }

  /**
   * 评论弹窗
   */
  protected void showOpenMarketDialog(long delay, final UserInfo userInfo) {
    // Checked again after the delay and inside the button callback, since the front activity can
    // change or go away in between.
    if (getFrontActivity() == null) {
      return;
    }
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        ShareReport.reportEvent(getFrontActivity(), "Main_Page", "好评弹框弹出");
        if (getFrontActivity() == null) {
          return;
        }
        // Shown on whichever activity is in front when the delay ends, which may not be this one.
        NoTitleAlert alert = NoTitleAlert.show(getFrontActivity(), getString(R.string.love_palfish_reading), new NoTitleAlert.NoTitleAlertListener() {
          @Override
          public void onAction(NoTitleAlert.ButtonAction action) {
            if (getFrontActivity() == null) {
              return;
            }
            if (action == NoTitleAlert.ButtonAction.kConfirm) {
              DisplayUtil.openMarket(getFrontActivity());
              ShareReport.reportEvent(getFrontActivity(), "Main_Page", "好评弹框点击给五星");
            } else if (action == NoTitleAlert.ButtonAction.kCancel) {
              ShareReport.reportEvent(getFrontActivity(), "Main_Page", "好评弹框点击吐槽");
              if (userInfo != null) {
                // Cancel opens a chat with the given user only when one was passed.
                ChatActivity.launch(getFrontActivity(), new ChatItemData(userInfo));
              }
            }
          }
        });
        if (alert != null) {
          alert.setConfirmText(getString(R.string.love_palfish_reading_comment));
          alert.setCancelText(getString(R.string.love_palfish_reading_feedback));
          alert.setConfirmTextColor(R.color.main_blue);
        }
      }
    }, delay);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results also go to the app-wide dispatcher so code outside activities can receive them.
    AppComponents.getActivityResultDispatcher().onActivityResult(requestCode, resultCode, data);
  }

  protected boolean needMonitorKeyboard() {
    return false;
  }

  /**
   * Does nothing by default; it is only called when needMonitorKeyboard returns true.
   */
  protected void onKeyboardStateChange(boolean isKeyboardShowing, int showHeight) {

  }

  @Override
  protected void onStart() {
    super.onStart();
    mStoped = false;
  }

  @CallSuper
  @Override
  protected void onStop() {
    super.onStop();
    mStoped = true;
    // Saves web cookies when the screen stops, with CookieSyncManager below API 21 and
    // CookieManager.flush from API 21.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().sync();
    } else {
      CookieManager.getInstance().flush();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Passes permission results on to the shared helper.
    PermissionHelper.getInstance().onRequestPermissionsResult(permissions, grantResults);
  }
}
