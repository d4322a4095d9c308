/*
 * Overlay listing up to nine daily awards in three rows of three with a confirm button, attached
 * to the activity's decor view. show reuses an alert already attached under its id or inflates and
 * adds a new one, then binds the awards and listener. Tapping outside the content, dismiss, and
 * the confirm button each remove it from its parent and notify the listener. The listener gets
 * true only when confirm is pressed while the selected award is absent or still Unreceived; every
 * other close reports false.
 */
package com.alvevel.reading.achievement.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.cydevex.autoclick.AutoClick;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.DailyAward;

import java.util.ArrayList;
import java.util.List;

public class DailyAwardAlert extends FrameLayout implements View.OnClickListener {

    private LinearLayout rowOne;
    private LinearLayout rowTwo;
    private LinearLayout rowThree;
    private View container;
    private Button confirmButton;
    /**
     * Award at selectedIndex; it decides the confirm button's text and what onConfirm reports.
     */
    private DailyAward selectedAward;

    public DailyAwardAlert(@NonNull Context context) {
        super(context);
    }

    public DailyAwardAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DailyAwardAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DailyAwardAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Repeated calls rebind the same overlay rather than stacking a second one, and replace the
     * previous listener.
     */
    public static void show(Activity activity, ArrayList<DailyAward> awards, int selectedIndex, OnConfirmListener
            confirmListener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        DailyAwardAlert alert = (DailyAwardAlert) root.findViewById(R.id.vgDailyAwardAlert);
        if (alert == null) {
            alert = (DailyAwardAlert) inflater.inflate(R.layout.dlg_daily_award, root, false);
            root.addView(alert);
        }
        alert.bindAwards(awards, selectedIndex);
        alert.setOnConfirmListener(confirmListener);
    }

    private OnConfirmListener confirmListener;

    /**
     * Returns true for every event so touches never reach views under the overlay. A press outside
     * the visible rect of the content container closes the alert and reports false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            container.getGlobalVisibleRect(rect);

            if (!rect.contains(x, y)) {
                hide();
                if (confirmListener != null) {
                    confirmListener.onConfirm(false);
                }
            }
        }

        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up once after inflation; the confirm button sends its clicks to
        // onClick.
        container = findViewById(R.id.container);
        confirmButton = (Button) findViewById(R.id.btnOk);
        rowOne = (LinearLayout) findViewById(R.id.rowOne);
        rowTwo = (LinearLayout) findViewById(R.id.rowTwo);
        rowThree = (LinearLayout) findViewById(R.id.rowThree);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Hides every row, then shows and refills only the rows the list reaches: indexes 0–2 go in
     * row one, 3–5 in row two, 6–8 in row three. With 7 awards rows one and two are full and row
     * three holds one cell; awards after the ninth are not shown, and an empty list leaves all
     * rows hidden.
     */
    private void bindAwards(List<DailyAward> awards, int selectedIndex) {
        rowOne.setVisibility(GONE);
        rowTwo.setVisibility(GONE);
        rowThree.setVisibility(GONE);
        // selectedIndex is an index into awards. A negative value throws from get. An index past
        // the end leaves selectedAward as before: null on a fresh alert, or the previous pick on a
        // reused one.
        if (selectedIndex < awards.size()) {
            selectedAward = awards.get(selectedIndex);
        }

        if (awards.size() > 0) {
            rowOne.setVisibility(VISIBLE);
            rowOne.removeAllViews();
            for (int i = 0; i < awards.size() && i < 3; ++i) {
                View view = createAwardCell(awards.get(i), i, selectedIndex);
                rowOne.addView(view);
            }
        }

        if (awards.size() > 3) {
            rowTwo.setVisibility(VISIBLE);
            rowTwo.removeAllViews();
            for (int i = 3; i < awards.size() && i < 6; ++i) {
                View view = createAwardCell(awards.get(i), i, selectedIndex);
                rowTwo.addView(view);
            }
        }

        if (awards.size() > 6) {
            rowThree.setVisibility(VISIBLE);
            rowThree.removeAllViews();
            for (int i = 6; i < awards.size() && i < 9; ++i) {
                View view = createAwardCell(awards.get(i), i, selectedIndex);
                rowThree.addView(view);
            }
        }

        updateConfirmButton();
    }

    private void setOnConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Wraps the award view in a centred FrameLayout with weight 1, so the cells of a row share its
     * width equally.
     */
    private View createAwardCell(DailyAward award, int i, int selectedIndex) {
        DailyAwardView awardView = new DailyAwardView(getContext());
        awardView.bind(award, i);

        FrameLayout layout = new FrameLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutParams);
        layout.addView(awardView);
        return layout;
    }

    /**
     * Claim text while no award is selected or the selected one is Unreceived; the already-clicked
     * text otherwise.
     */
    private void updateConfirmButton() {
        if (selectedAward == null || selectedAward.getStatus() == DailyAward.AwardStatus.Unreceived) {
            confirmButton.setText(R.string.daily_award_button);
        } else {
            confirmButton.setText(R.string.daily_award_clicked);
        }
    }

    /**
     * Closes an attached alert and reports false to its listener; returns true only when an alert
     * was found.
     */
    public static boolean dismiss(Activity activity) {
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        DailyAwardAlert alert = (DailyAwardAlert) root.findViewById(R.id.vgDailyAwardAlert);
        if (alert != null) {
            alert.hide();
            if (alert.confirmListener != null) {
                alert.confirmListener.onConfirm(false);
            }
            return true;
        }

        return false;
    }

    /**
     * Removes the view only while it is visible; an invisible or detached alert is left unchanged.
     */
    private void hide() {
        if (getVisibility() == VISIBLE) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
        }
    }

    @Override
    @AutoClick
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        // The overlay is removed before the listener is told the result.
        if (R.id.btnOk == v.getId()) {
            hide();
            if (confirmListener != null) {
                if (selectedAward == null || selectedAward.getStatus() == DailyAward.AwardStatus.Unreceived) {
                    confirmListener.onConfirm(true);
                } else {
                    confirmListener.onConfirm(false);
                }
            }
        }
    }

    /**
     * check is true only from the confirm button while the selected award can still be received.
     */
    public interface OnConfirmListener {
        void onConfirm(boolean check);
    }

}
