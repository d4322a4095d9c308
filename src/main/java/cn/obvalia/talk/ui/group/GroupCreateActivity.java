/*
 * Collects a name, a description, an icon photo and, for non-teachers, a group type, then uploads
 * the photo and creates the group on the server. submit checks the inputs in order and starts the
 * image upload; the upload callback passes the first uploaded image to createGroup, which sends
 * the create request and on success updates the group manager cache, broadcasts a Created event
 * and opens the class-created screen. Photos reach the grid through the inner-photo-selected
 * EventBus event, and the radio listeners keep the groupType field in step with the checked
 * button. A back press with unsaved text asks for confirmation first.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.GroupApi;
import cn.obvalia.talk.ui.utils.api.ImageUploader;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.ui.ClassCreateSuccessActivity;
import com.alvevel.ui.widget.NavBarHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCreateActivity extends BaseActivity {

    private View rootView;
    private EditText titleEdit;
    private EditText descriptionEdit;
    private GridView photoGrid;
    private InnerPhotoAdapter photoAdapter;
    private TextView createButton;
    private RadioButton checkInRadio;
    private RadioButton simpleRadio;
    private ImageView checkInIcon;
    private View groupTypeView;

    /**
     * Either "simple" or "check_in"; createGroup maps it to the server type code. Teachers never
     * see the type selector, so for them it stays "simple".
     */
    private String groupType = "simple";

    /**
     * Opens the creation screen by router path with gtype=1.
     */
    public static void openCreate(Activity activity) {
        Router.getInstance().open(activity, String.format("/im/group/create?gtype=%d", 1));
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, GroupCreateActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // The adapter must exist before initViews attaches it to the grid.
        photoAdapter = new InnerPhotoAdapter(this, null, 1);
        return true;
    }

    @Override
    protected void getViews() {
        rootView = findViewById(R.id.rootView);
        groupTypeView = findViewById(R.id.vgGroupType);
        titleEdit = (EditText) findViewById(R.id.etTitle);
        descriptionEdit = (EditText) findViewById(R.id.etDescription);
        checkInIcon = (ImageView) findViewById(R.id.imvCheckInGroup);
        photoGrid = (GridView) findViewById(R.id.gvPhotos);
        checkInRadio = (RadioButton) findViewById(R.id.rbTypeCheckInGroup);
        simpleRadio = (RadioButton) findViewById(R.id.rbTypeSimpleGroup);
        createButton = (TextView) findViewById(R.id.tvButton);
    }

    @Override
    protected void initViews() {
        // Colors the window's root view, not only this layout's root, with the content background.
        rootView.getRootView().setBackgroundColor(getResources().getColor(R.color.bg_content));
        // Two columns with 2dp gaps in both directions, converted to pixels.
        int space = DisplayUtil.dipToPx(2.0f, this);
        photoGrid.setNumColumns(2);
        photoGrid.setHorizontalSpacing(space);
        photoGrid.setVerticalSpacing(space);
        photoGrid.setAdapter(photoAdapter);

        // Teachers get no type choice; everyone else starts with the simple type checked.
        if (TalkApplication.isTeacher()) {
            groupTypeView.setVisibility(View.GONE);
        } else {
            groupTypeView.setVisibility(View.VISIBLE);
            simpleRadio.setChecked(true);
            checkInRadio.setChecked(false);
        }

        NavBarHelper.setStyle(mNavBar);
        createButton.setText(R.string.create);
        createButton.setGravity(Gravity.CENTER);
    }

    @Override
    protected void registerListeners() {
        checkInIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                WebViewActivity.open(GroupCreateActivity.this, WebPage.kKnowCheckInGroup.getUrl());
            }
        });

        // Each radio's listener unchecks the other one when it becomes checked, so the two stay
        // mutually exclusive and groupType records the checked one.
        simpleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @AutoClick
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ClickTracker.reportClick(compoundButton);
                if (b) {
                    checkInRadio.setChecked(false);
                    groupType = "simple";

                }
            }
        });

        checkInRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @AutoClick
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ClickTracker.reportClick(compoundButton);
                if (b) {
                    simpleRadio.setChecked(false);
                    groupType = "check_in";
                }
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                submit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A showing alert is dismissed first and consumes the back press.
        if (SDAlertDlg.dismissIfShowing(this)) {
            return;
        }

        // Leaves directly when both fields are empty; otherwise asks to discard the edit and
        // finishes only on confirm.
        if (TextUtils.isEmpty(descriptionEdit.getText()) && TextUtils.isEmpty(titleEdit.getText())) {
            super.onBackPressed();
        } else {
            SDAlertDlg.show(getString(R.string.prompt), DisplayUtil.isChinese() ? "确定放弃创建班级?" : "Discard your edit?", this, new SDAlertDlg.ConfirmListener() {
                @Override
                public void onConfirm(boolean confirm) {
                    if (confirm) {
                        GroupCreateActivity.this.finish();
                    }
                }
            });
        }
    }

    private void submit() {
        // Checks run in order: trimmed title, trimmed description, then at least one photo; the
        // first failure shows its toast and nothing is sent. Whitespace-only input counts as
        // empty.
        if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
            ToastUtil.show(DisplayUtil.isChinese() ? "请输入班级名称" : "Please add subject");
            return;
        }

        if (TextUtils.isEmpty(descriptionEdit.getText().toString().trim())) {
            ToastUtil.show(DisplayUtil.isChinese() ? "请输入班级简介" : "Please add context");
            return;
        }

        if (photoAdapter.getPhotos().size() > 0) {
            LoadingDialog.show(this);
            // Only the first uploaded image is used as the group icon.
            ImageUploader.uploadImages(this, photoAdapter.getPhotos(), null, false, new ImageUploader.ListCallback() {
                @Override
                public void onResult(JSONArray uploadedImages) {
                    createGroup(new ImageItem().fromJson(uploadedImages.optJSONObject(0)));
                }
            });
        } else {
            ToastUtil.show(DisplayUtil.isChinese() ? "请添加班级头像" : "Please add icon");
        }
    }

    private void createGroup(ImageItem icon) {
        // Server type code: "simple" sends 2, "check_in" sends 11.
        GroupApi.createGroup(this,
                titleEdit.getText().toString().trim(),
                descriptionEdit.getText().toString().trim(),
                "simple".equals(groupType) ? 2 : 11,
                icon,
                1,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            // On success the local photo files are deleted, the new group's info
                            // object updates the manager cache, and membership is set true for its
                            // dialogid.
                            if (photoAdapter != null) {
                                ImageUploader.deleteImages(photoAdapter.getPhotos());
                            }
                            ShareReport.reportEvent(GroupCreateActivity.this, "Class_Event", "班级创建成功");
                            JSONObject groupJson = task.result.data.optJSONObject("info");
                            AppComponents.getGroupManager().updateGroup(groupJson);
                            AppComponents.getGroupManager().setGroupMembership(groupJson.optLong("dialogid"), true);

                            // The Created event carries the parsed group as its value, so
                            // listeners get the new group without a lookup.
                            GroupInfo createdGroup = new GroupInfo().parseDetail(task.result.data);
                            EnumValue msg = new EnumValue(GroupInfo.GroupAction.Created);
                            msg.setValue(createdGroup);
                            de.greenrobot.event.EventBus.getDefault().post(msg);
                            ClassCreateSuccessActivity.launchFromData(GroupCreateActivity.this, createdGroup);
                            ToastUtil.show(getString(R.string.class_create_suc));
                            GroupCreateActivity.this.finish();
                        } else {
                            ToastUtil.show(task.result.getErrorMessage());
                        }
                    }
                });
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        if (event.getType() == ImageSelectSource.kInnerPhotoSelected) {
            // The event value is a list of selected image paths, turned into image items and
            // appended to the photo grid.
            photoAdapter.addPhotos(ImageUploader.buildImageItems((ArrayList<String>) event.getValue()));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_create;
    }
}
