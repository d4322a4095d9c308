/*
 * Fetches a shared list of sellable commodities and hands them out one at a time in a repeating
 * cycle. It also builds a curved, optionally spinning float animation for an item's view, and
 * mirrors bitmaps off the main thread. loadItems replaces the list and posts a kRandomListUpdate
 * event, after which size and nextItem read the shared list and cursor. createFloatAnimator does
 * not touch the list and returns an unstarted animator for the caller to start.
 */
package com.alvevel.reading.app.home.guide;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;

import cn.cydevex.EnumValue;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.BezierPointEvaluator;
import cn.cydevex.util.BitmapUtils;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;
import com.alvevel.reading.achievement.data.Commodity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AchievementAnimator {

    private final List<Commodity> items = new ArrayList<>();
    /**
     * Cursor into items; starting at -1 makes the first nextItem call return element 0.
     */
    private int index = -1;

    private static AchievementAnimator instance;

    public static AchievementAnimator getInstance() {
        if (instance == null) {
            instance = new AchievementAnimator();
        }
        return instance;
    }

    public void loadItems() {
        ApiHelper.sendRequest("/base/growthsystem/commodity/random/sell/uid/list", new JSONObject(), new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // The list is cleared only after a successful response, so a failed request
                    // keeps the previous items.
                    items.clear();
                    JSONObject entity = task.result.data.optJSONObject("ent");
                    JSONArray list = entity.optJSONArray("items");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject objItem = list.optJSONObject(i);
                            Commodity item = new Commodity();
                            item.parse(objItem);
                            items.add(item);
                        }
                    }

                    // Posted even when the response has no items array, in which case the list is
                    // now empty.
                    EventBus.getDefault().post(new EnumValue(AchievementEvent.kRandomListUpdate));
                }
            }
        });
    }

    public void mirrorBitmap(Bitmap bitmap, BlurCallback callback) {
        new BlurTask(callback).execute(bitmap);
    }

    public int size() {
        return items.size();
    }

    /**
     * Advances and wraps the cursor, so with three items successive calls return indexes 0, 1, 2,
     * 0 and so on. At least one item must be loaded, because the modulo by an empty list's size
     * divides by zero.
     */
    public Commodity nextItem() {
        index ++;
        index %= items.size();

        return items.get(index);
    }

    /**
     * One horizontal end is hintLeft, 120dp past the left edge, and the other is startTop; reverse
     * picks which is the start. Each vertical end is random in [endTop, endTop + moveRange).
     */
    public Animator createFloatAnimator(final View item, int screenWidth, int startTop, final int endTop, int height, final boolean reverse) {
        int hintLeft = DisplayUtil.dpToPx(-120, TalkApplication.getInstance());
        int moveRange = screenWidth - DisplayUtil.dpToPx(20, TalkApplication.getInstance());

        int startLeft = reverse ? hintLeft : startTop;
        int endLeft = reverse ? startTop : hintLeft;
        int startY = (int) (Math.random() * moveRange) + endTop;
        int endY = (int) (Math.random() * moveRange) + endTop;

        int centerY = endTop;
        // With moveRange 1000 and endTop 0, ends at 300 and 400 sum to 700, so the control point
        // sits at 1000 and the path bows downward; a larger sum keeps it at endTop and the path
        // bows upward.
        if (startY + endY <= moveRange){
            centerY = endTop + moveRange;
        }

        Point startPoint = new Point(startLeft, startY);
        Point endPoint = new Point(endLeft, endY);
        Point cPoint = new Point(startTop / 2, centerY);

        // A whole number of seconds from 8 to 14, shared by the path and the rotation so both
        // finish together.
        int time = (int) (Math.random() * 7 + 8);
        ValueAnimator pathAnimator = ValueAnimator.ofObject(new BezierPointEvaluator(cPoint), startPoint, endPoint);

        pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                item.setTranslationX(point.x);
                item.setTranslationY(point.y);
            }
        });
        pathAnimator.setDuration((long) (time * 1000));

        // When height is 0, endAngle is time times a whole number from 30 to 89; for example, 10 s
        // at 45 gives 450 degrees.
        float startAngle, endAngle;
        startAngle = 0;
        // rotates only when height is 0
        endAngle = time * (height == 0 ? (int) (Math.random() * 60) + 30 : 0);

        ObjectAnimator rotation = ObjectAnimator.ofFloat(item, "rotation", startAngle, endAngle);
        rotation.setDuration((long) (time * 1000));

        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        animatorSet.playTogether(pathAnimator, rotation); //设置动画

        return animatorSet;
    }

    public interface BlurCallback {
        void onMirrored(Bitmap bitmap);
    }

    /**
     * Mirrors only params[0] in the background and passes the result to the callback in
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private static class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {

        private final BlurCallback callback;

        public BlurTask(BlurCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return mirror(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliver(bitmap);
        }

        protected Bitmap mirror(Bitmap... params) {
            return BitmapUtils.mirror(params[0]);
        }

        protected void deliver(Bitmap result) {
            callback.onMirrored(result);
        }
    }

    public enum AchievementEvent{
        kRandomListUpdate
    }
}
