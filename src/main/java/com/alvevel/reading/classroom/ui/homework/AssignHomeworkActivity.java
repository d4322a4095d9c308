/*
 * Lets a user choose picture books and a deadline and then publish them as homework for the group
 * whose id arrives in the "bussid" extra. The add tile opens PictureBookSelectActivity with the
 * current selection, and onActivityResult replaces selectedIds and bookMap and rebuilds
 * selectedBooks in id order. The deadline row opens a date-time picker, and onDateTimeSet stores
 * the choice in seconds in deadlineTime. The publish button runs checkAndSubmit and then submit,
 * which calls HomeworkApi.addHomework. On success the screen sets RESULT_OK and finishes.
 */
package com.alvevel.reading.classroom.ui.homework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.list.GridViewInScrollView;
import cn.cydevex.util.DateUtil;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.classroom.homework.HomeworkApi;
import com.alvevel.reading.classroom.ui.PictureBookGridAdapter;
import com.alvevel.reading.classroom.ui.PictureBookSelectActivity;
import com.alvevel.ui.navbar.NavBarHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AssignHomeworkActivity extends BaseActivity implements PictureBookGridAdapter.ActionListener,
        com.github.jjobes.slidedatetimepicker.SlideDateTimeListener {
    private View rootView;
    private GridViewInScrollView photoGrid;
    private TextView deadlineView;
    private TextView publishButton;
    private ViewGroup deadlineContainer;
    private EditText descriptionEdit;

    private PictureBookGridAdapter bookAdapter;
    private long bussId;
    /**
     * Final because the grid adapter holds this same list; it is cleared and refilled in place so
     * that notifyDataSetChanged shows the new contents.
     */
    private final ArrayList<BookInfo> selectedBooks = new ArrayList<>();
    /**
     * Book ids in selection order; this list is what gets submitted and what decides whether
     * anything is selected.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Long, BookInfo> bookMap = new HashMap<>();
    /**
     * Deadline in seconds since the epoch; 0 means none has been chosen yet.
     */
    private long deadlineTime;
    /**
     * Number of seconds from now to the latest deadline the picker allows, read from online config
     * in initData.
     */
    private long deadlineOffset = 0;
    private int maxCount = 0;


    /**
     * Puts the group id in the route path and maxCount in the query, so bussId 42 and maxCount 5
     * open "/im/group/homework/assign/42?max_count=5"; the request code travels separately in
     * Params.
     */
    public static void launchByUrl(Activity activity, long bussId, int maxCount, int requestCode) {
        Params params = new Params();
        params.put("request_code", requestCode);
        Router.getInstance().open(activity, String.format("/im/group/homework/assign/%d?max_count=%d", bussId, maxCount), params);
    }


    public static void startAssign(Activity activity, long bussId, int maxCount, int requestCode) {
        Intent intent = new Intent(activity, AssignHomeworkActivity.class);
        intent.putExtra("bussid", bussId);
        intent.putExtra("max_count", maxCount);
        // A caller gets the RESULT_OK from a successful publish only when it passes a positive
        // request code.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected boolean initData() {
        bussId = getIntent().getLongExtra("bussid", 0);
        maxCount = getIntent().getIntExtra("max_count", 0);
        deadlineOffset = AppComponents.getOnlineConfig().getLong("homework_deadline");
        // A missing extra reads as 0, so the screen reports failure to BaseActivity unless both
        // the id and the book limit are present and non-zero.
        return bussId != 0 && maxCount != 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_assigin_homework;
    }

    @Override
    protected void getViews() {
        rootView = findViewById(R.id.rootView);

        photoGrid = findViewById(R.id.gvPhotos);
        descriptionEdit = findViewById(R.id.etDescription);
        deadlineView = findViewById(R.id.tvDeadline);
        publishButton = findViewById(R.id.tvButton);
        deadlineContainer = findViewById(R.id.vgDeadline);
    }

    @Override
    protected void initViews() {

        rootView.getRootView().setBackgroundColor(getResources().getColor(R.color.bg_content));

        // Passing the activity as listener routes the grid's add and delete taps to onAddClicked
        // and onDeleteClicked.
        bookAdapter = new PictureBookGridAdapter(this, this.selectedBooks, this);
        int dip5 = DisplayUtil.dpToPx(5.0F, this);
        photoGrid.setHorizontalSpacing(dip5);
        photoGrid.setVerticalSpacing(dip5);
        photoGrid.setAdapter(bookAdapter);

        NavBarHelper.applyStyle(mNavBar);
        publishButton.setText(R.string.read_publish);
        publishButton.setGravity(Gravity.CENTER);
    }

    @Override
    protected void registerListeners() {
        deadlineContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // On the first open the picker starts at the current time; the seconds value is
                // multiplied by 1000 because Date takes milliseconds.
                if (deadlineTime == 0) {
                    deadlineTime = System.currentTimeMillis() / 1000;
                }
                new com.github.jjobes.slidedatetimepicker.SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(AssignHomeworkActivity.this)
                        .setInitialDate(new Date(deadlineTime * 1000))
                        .setMinDate(new Date())
                        .setMaxDate(new Date((System.currentTimeMillis() / 1000 + deadlineOffset) * 1000))
                        .setIs24HourTime(false)
                        .setIndicatorColor(getResources().getColor(R.color.main_green))
                        .build()
                        .show();
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                checkAndSubmit();
            }
        });
    }

    @Override
    public void onAddClicked() {
        // Hands over the current ids and map so the picker starts from the existing selection,
        // capped at maxCount; the chosen set comes back through onActivityResult.
        PictureBookSelectActivity.start(this, selectedIds, bookMap, bussId, maxCount, 1001);
    }

    @Override
    public void onDeleteClicked(BookInfo book) {
        // All three collections are updated together so the grid, the submitted ids and the map
        // passed to the picker stay consistent.
        selectedBooks.remove(book);
        selectedIds.remove(book.getBookId());
        bookMap.remove(book.getBookId());
        bookAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data changes the selection; a cancelled pick leaves the
        // previous books in place.
        if (data != null && resultCode == Activity.RESULT_OK) {

            bookMap = (HashMap<Long, BookInfo>) data.getSerializableExtra("selected_book");
            selectedIds = (ArrayList<Long>) data.getSerializableExtra("selected_id");
            // A missing id list becomes empty, so the later loop and the emptiness check in
            // checkAndSubmit still work.
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }
            selectedBooks.clear();
            for (Long id : selectedIds) {
                selectedBooks.add(bookMap.get(id));
            }
            bookAdapter.notifyDataSetChanged();
        }
    }

    private void checkAndSubmit() {
        // Books are checked before the deadline, so a user who has neither chosen gets only the
        // book prompt.
        if (selectedIds.size() == 0) {
            ToastUtil.showTip(getString(R.string.select_picture_book));
            return;
        }

        long nowMs = System.currentTimeMillis();
        // The deadline must be strictly in the future at the moment of publishing: an unset
        // deadline (0) fails, and so does a 10:00 deadline when publishing at 10:01.
        if (deadlineTime * 1000 - nowMs <= 0) {
            ToastUtil.showTip(getString(R.string.select_deadline));
            return;
        }

        submit();
    }

    private void submit() {
        LoadingDialog.show(this);
        // The deadline is sent in seconds and the description is trimmed.
        HomeworkApi.addHomework(bussId, deadlineTime, descriptionEdit.getText().toString().trim(),
                1, selectedIds, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask taskInfo) {
                        LoadingDialog.dismiss(AssignHomeworkActivity.this);
                        // Uses the server's message when it has one and the default string
                        // otherwise; on failure the screen stays open so the user can try again.
                        if (taskInfo.result.success) {
                            if (!TextUtils.isEmpty(taskInfo.result.getMessage())) {
                                ToastUtil.show(taskInfo.result.getMessage());
                            } else {
                                ToastUtil.show(R.string.class_assign_suc);
                            }
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.show(R.string.class_assign_fail);
                        }
                    }
                });
    }


    @Override
    public void onDateTimeSet(Date date, String time) {
        // Stored in seconds, so any milliseconds from the picker are dropped before the text is
        // formatted.
        deadlineTime = date.getTime() / 1000;
        deadlineView.setText(DateUtil.format(deadlineTime * 1000, "yyyy-MM-dd HH:mm"));
    }

    @Override
    public void onDateTimeCancel() {

    }
}
