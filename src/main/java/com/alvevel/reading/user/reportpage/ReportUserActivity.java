/*
 * Collects a description and pictures for reporting a user, then submits them in two steps: the
 * pictures are uploaded first, and the returned URLs are sent with the text through ReportApi.
 * Picture state lives in a PictureAdapter that this page observes; ReportPicAdapter draws it and
 * reports add and delete taps back here. Picked images arrive as events and are accepted only
 * while sLongSelectPictureTag equals this page's sessionTime, which the page sets again on
 * creation and on every resume. The grid height and keyboard scrolling are derived from the screen
 * width and density.
 */
package com.alvevel.reading.user.reportpage;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.ImageUploader;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOption;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.picture.adapter.PictureAdapter;
import cn.obvalia.talk.ui.utils.span.SpanUtils;

import com.alvevel.reading.R;
import com.alvevel.reading.util.report.model.ReportApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投诉用户
 */
public class ReportUserActivity extends BaseActivity implements
        DataSource.DataObserver, ReportPicAdapter.PictureActionListener {

    /**
     * 被投诉用户ID
     */
    private long userId;

    /**
     * 输入描述
     */
    private EditText reasonEdit;

    /**
     * 提交按钮
     */
    private TextView submitButton;

    /**
     * 上传图片的网格视图
     */
    private GridView picGrid;

    /**
     * 滚动视图
     */
    private ScrollView scrollView;

    /**
     * 本页选择图片的标记
     */
    private long sessionTime;

    /**
     * 图片管理器
     */
    private PictureAdapter pictureManager;

    /**
     * 图片适配器
     */
    private ReportPicAdapter picAdapter;

    /**
     * 打开投诉用户页面
     *
     * @param context 执行跳转所需的context
     * @param uid     被投诉的用户ID
     */
    public static void start(Context context, long uid) {
        Intent intent = new Intent(context, ReportUserActivity.class);
        // initData reads the "user_id" extra; if it is missing, the value reads as 0.
        intent.putExtra("user_id", uid);
        context.startActivity(intent);
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_report_user;
    }

    @Override
    protected boolean initData() {
        userId = getIntent().getLongExtra("user_id", 0);
        pictureManager = new PictureAdapter(6);
        // sessionTime marks this page instance. Storing it in sLongSelectPictureTag here and in
        // onResume lets onEventMainThread accept a selection only while no other page has set a
        // different value since.
        sessionTime = System.currentTimeMillis();
        sLongSelectPictureTag = sessionTime;
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tag is reclaimed whenever this page returns to the front, for example after the
        // picker closes.
        sLongSelectPictureTag = sessionTime;
    }

    @Override
    protected void getViews() {
        reasonEdit = (EditText) findViewById(R.id.etReason);
        submitButton = (TextView) findViewById(R.id.btnSubmit);
        picGrid = (GridView) findViewById(R.id.qvPics);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    @Override
    protected void initViews() {
        int pictureSize = DisplayUtil.dpToPx(6, this);
        // The height covers two picture rows plus 48dp, using the same cell formula as
        // ReportPicAdapter.sizePhotoView. On a 1080px-wide screen at density 3, (1080 - 144) / 3 =
        // 312, doubled is 624, plus 144 gives 768px.
        int bottomHeight = (DisplayUtil.getScreenWidth(this) - pictureSize * 8) / 3 * 2 +
                DisplayUtil.dpToPx(48, this);
        ViewGroup.LayoutParams layoutParams = picGrid.getLayoutParams();
        layoutParams.height = bottomHeight;
        picGrid.setLayoutParams(layoutParams);
        picAdapter = new ReportPicAdapter(this, pictureManager, this);
        // Registering as an observer makes every PictureAdapter change call onDataChanged, which
        // refreshes the grid.
        pictureManager.addObserver(this);
        picGrid.setAdapter(picAdapter);
        int desSelectColor = android.support.v4.content.ContextCompat.getColor(this, R.color.text_red);
        // The first two characters of the hint are colored with text_red.
        SpannableString spannableString = SpanUtils.applyColor(0, 2,
                getString(R.string.user_report_hint), desSelectColor);
        reasonEdit.setHint(spannableString);
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        // Only inner-photo selections count, and only while this page holds the tag; the event
        // value is cast to a raw ArrayList and converted to image items before being added.
        if (event.getType() == ImageSelectSource.kInnerPhotoSelected &&
                sLongSelectPictureTag == sessionTime) {
            pictureManager.addPictures(ImageUploader.buildImageItems((ArrayList) event.getValue()));
        }
    }

    @Override
    public void onPictureDeleted(ImageItem imageItem) {
        pictureManager.removePicture(imageItem);
    }

    @Override
    public void onAddPicture() {
        PictureSelectOption selectOption = new PictureSelectOption();
        // The picker limit is the PictureAdapter's remaining count, so one selection cannot go
        // over it.
        selectOption.maxCount = pictureManager.getRemainingCount();
        selectOption.scene = PictureSelectOption.PickerScene.kInnerPhoto;
        SelectLocalPicturesActivity.launch(this, selectOption, 0);
    }

    @Override
    protected void registerListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                String text = reasonEdit.getText().toString().trim();
                // Pictures are checked first, so with neither pictures nor text the no-picture
                // message is shown; the text is trimmed, so input of only spaces counts as empty.
                if (pictureManager.isEmpty() || TextUtils.isEmpty(text)) {
                    if (pictureManager.isEmpty()) {
                        ToastUtil.showToastRes(R.string.report_user_no_pic);
                    } else {
                        ToastUtil.showToastRes(R.string.report_user_no_desc);
                    }
                } else {
                    startSubmit();
                }
            }
        });
    }

    private void uploadPictures() {
        // The loading dialog covers the upload and is dismissed in the callback before
        // submitReport shows its own dialog.
        LoadingDialog.show(this);
        ImageUploader.uploadImages(this, pictureManager.getPictures(), new Object(),
                false, new ImageUploader.ListCallback() {
                    @Override
                    public void onResult(JSONArray urls) {
                        LoadingDialog.dismiss(ReportUserActivity.this);
                        ReportUserActivity.this.submitReport(urls);
                    }
                });

    }

    private void submitReport(JSONArray urlArray) {
        LoadingDialog.show(this);
        JSONObject jsonObject = new JSONObject();
        try {
            // Each JSON step swallows JSONException, so a failure leaves that key out instead of
            // stopping the submission.
            jsonObject.put("content", reasonEdit.getText().toString().trim());
        } catch (JSONException ignored) {
        }
        JSONObject imgJsonObject = new JSONObject();
        try {
            JSONArray picArray = new JSONArray();
            for (int i = 0; i < urlArray.length(); i++) {
                // Each picture URL is read from the "origin" field of the upload result; optString
                // yields an empty string when that field is absent.
                picArray.put(urlArray.getJSONObject(i).optString("origin"));
            }
            imgJsonObject.put("pics", picArray);
        } catch (JSONException ignored) {
        }

        // The content and picture objects are sent as JSON strings together with the reported user
        // id; the dialog is dismissed on either outcome, and only success closes the page.
        ReportApi.submit(2, jsonObject.toString(), imgJsonObject.toString(),
                userId, 0, "", new ReportApi.ReportCallback() {
                    @Override
                    public void onSuccess() {
                        LoadingDialog.dismiss(ReportUserActivity.this);

                        ToastUtil.showToastRes(R.string.report_user_msg);
                        ShareReport.reportEvent(ReportUserActivity.this, "Profile_Page",
                                "举报成功");
                        finish();
                    }

                    @Override
                    public void onFail(String message) {
                        LoadingDialog.dismiss(ReportUserActivity.this);
                        // On failure the page stays open with its input kept, so the user can
                        // submit again.
                        ToastUtil.showToast(message);
                    }
                });

    }

    private void startSubmit() {
        // Submitting only starts the upload; the report itself is sent from the upload callback.
        uploadPictures();
    }

    @Override
    public void onDataChanged() {
        // A change to the PictureAdapter is all it takes to redraw the grid, since
        // ReportPicAdapter reads its items directly.
        picAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onKeyboardStateChange(boolean visible, int totalHeight) {
        if (visible) {
            // Worked example: a 768px grid plus 380dp (1140px at density 3) minus a totalHeight of
            // 1600 gives 308, so the view scrolls down 308px; a result of zero or less means no
            // scrolling.
            int space = picGrid.getHeight() + DisplayUtil.dpToPx(330 + 50, this) - totalHeight;
            if (space > 0) {
                scrollView.scrollBy(0, space);
            }
        } else {
            // Hiding the keyboard returns the form to the top.
            scrollView.scrollTo(0, 0);
        }
    }
}
