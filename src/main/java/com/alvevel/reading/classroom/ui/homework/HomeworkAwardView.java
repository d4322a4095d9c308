/*
 * Builds, in code, a white vertical panel with a deadline line above an award row made of a label
 * and a smaller description. bind fills both parts from a homework's deadline and the finished and
 * award counts. It trims the current year from the date and splits the award sentence at its first
 * parenthesis. hide collapses the panel. init runs once from the constructor, so the four child
 * views exist before bind or hide touch them.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.util.DateUtil;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.ui.utils.span.SpanUtils;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.HomeworkInfo;

import java.util.Calendar;

public class HomeworkAwardView extends LinearLayout {

    private TextView deadlineView;
    private LinearLayout awardRow;
    private TextView awardLabel;
    private TextView awardDesc;

    public HomeworkAwardView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        deadlineView = new TextView(getContext());
        deadlineView.setTextColor(getResources().getColor(R.color.main_orange));
        deadlineView.setTextSize(15);
        addView(deadlineView);

        awardRow = new LinearLayout(getContext());
        awardRow.setGravity(Gravity.BOTTOM);
        awardRow.setOrientation(HORIZONTAL);
        awardLabel = new TextView(getContext());
        // Both children of the award row get the same 8dp top gap, and the row's bottom gravity
        // lines up the 15sp label and the 12sp description along their bottom edges.
        awardLabel.setPadding(0, DisplayUtil.dp(8, getContext()), 0, 0);
        awardLabel.setTextColor(getResources().getColor(R.color.text_color_92));
        awardLabel.setTextSize(15);
        awardDesc = new TextView(getContext());
        awardDesc.setPadding(0, DisplayUtil.dp(8, getContext()), 0, 0);
        awardDesc.setTextColor(getResources().getColor(R.color.text_color_92));
        awardDesc.setTextSize(12);
        awardRow.addView(awardLabel);
        awardRow.addView(awardDesc);
        addView(awardRow);
    }

    public void bind(HomeworkInfo info, int fcount, int awardcount) {
        setVisibility(VISIBLE);
        // The padding is set again on every bind, which undoes the negative top inset left by
        // hide, so a panel hidden and then rebound gets back its 20dp sides and 15dp top and
        // bottom.
        setPadding(DisplayUtil.dp(20, getContext()),
                DisplayUtil.dp(15, getContext()), DisplayUtil.dp(20, getContext()),
                DisplayUtil.dp(15, getContext()));
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String date = DateUtil.format(info.getDeadline() * 1000L, "yyyy-MM-dd HH:mm");
        // Drop the year when it is the current one
        if (year.equals(date.substring(0, 4))) {
            // substring(5) removes the four year digits and the hyphen after them, so the
            // yyyy-MM-dd HH:mm form becomes MM-dd HH:mm; dates in any other year keep the full
            // form.
            date = date.substring(5, date.length());
        }
        String deadline = getContext().getString(R.string.deadline)  + date;
        deadlineView.setText(deadline);
        // With no award planned, the whole award row leaves the layout and only the deadline line
        // shows.
        if (awardcount == 0) {
            awardRow.setVisibility(GONE);
        } else {
            awardRow.setVisibility(VISIBLE);
            String awardPlan = String.format(
                    getContext().getResources().getString(R.string.class_homeowrk_award_status),
                    fcount, awardcount);
            // Split the text at the opening parenthesis into label and description
            int brace = awardPlan.indexOf('(');
            // left is everything before the first '(' and right starts at that parenthesis, so the
            // parenthesis itself goes to the smaller description view.
            String left = awardPlan.substring(0, brace);
            String right = awardPlan.substring(brace);
            // Only the first place where the finished count's digits appear in the label is
            // colored; for fcount 12 the span starts where "12" first occurs and runs two
            // characters.
            SpannableString spanleft = SpanUtils
                    .applyColor(left.indexOf(String.valueOf(fcount)), String.valueOf(fcount).length(),
                            left, getResources().getColor(R.color.black_50));
            awardLabel.setText(spanleft);
            awardDesc.setText(right);
        }
    }

    public void hide() {
        setVisibility(GONE);
        // Besides going GONE, the panel gets a -80dp top padding; only bind puts the normal
        // padding back.
        setPadding(0, DisplayUtil.dp(-80, getContext()),
                0, 0);
    }
}
