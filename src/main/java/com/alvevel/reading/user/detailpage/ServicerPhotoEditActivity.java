/*
 * Lets the owner select and delete photos from the same grid layout the viewer uses. A
 * PhotoListLoader feeds PhotoGridAdapter in edit mode, where each tap toggles that cell's
 * selection instead of opening a picture. The delete button requires at least one selection and a
 * confirmation, then posts the selected ids as "pids" to "/media/photo/del". A successful delete
 * finishes with RESULT_OK so the caller can refresh, while the nav bar's right view, labelled
 * cancel, finishes with RESULT_CANCELED.
 */
package com.alvevel.reading.user.detailpage;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.list.RefreshableGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.media.PhotoListLoader;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicerPhotoEditActivity extends BaseActivity {
    private PhotoListLoader photoSource;
    private PhotoGridAdapter photoAdapter;
    private QueryGridView photoGrid;


    public static void launch(Activity activity, UserInfo servicer, int requestCode) {
        Intent intent = new Intent(activity, ServicerPhotoEditActivity.class);
        intent.putExtra("servicer", servicer);
        // Adds a fixed route history entry because the screen is started by intent rather than
        // through Router.open.
        Router.getInstance().addHistory(new Pair<String, String>(ServicerPhotoEditActivity.class.getName(), "/user/modify/photo"));
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        UserInfo servicer = (UserInfo) intent.getSerializableExtra("servicer");
        // A missing servicer refuses startup since there is no loader to build.
        if (servicer == null) {
            return false;
        }

        // The viewer builds this loader with true; here the flag is false.
        photoSource = new PhotoListLoader(servicer, false);
        return true;
    }

    @Override
    protected void getViews() {
        photoGrid = (QueryGridView) findViewById(R.id.viewPictures);
    }

    private void setupGrid() {
        int margin = DisplayUtil.dipToPixels(3.f, this);
        RefreshableGridView grid = (RefreshableGridView) photoGrid.getRefreshableView();
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(margin);
        grid.setVerticalSpacing(margin);
        grid.setPadding(0, margin, 0, margin);

        photoAdapter = new PhotoGridAdapter(this, photoSource);
        // Edit mode must be set before binding so cells render as selectable.
        photoAdapter.setEditMode(true);
        // Cells are sized with the same 3 columns and margin as the grid.
        photoAdapter.updateItemSize(3, margin);
        photoGrid.setLoadMoreOnLastItemVisible(true);
        photoGrid.bind(photoSource, photoAdapter);
        RefreshableGridView view = (RefreshableGridView) photoGrid.getRefreshableView();

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @AutoClick
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClickTracker.reportItemClick(parent, view, position);

                // The grid position goes straight to the adapter with no offset.
                photoAdapter.toggleSelection(position);
            }
        });
        photoSource.refresh();
    }

    @Override
    protected void initViews() {
        mNavBar.setLeftText(getString(R.string.activity_servicer_picture_title));
        mNavBar.setRightText(getString(R.string.cancel));
        // The shared layout keeps the delete bar hidden until this screen shows it.
        findViewById(R.id.vgDelete).setVisibility(View.VISIBLE);
        setupGrid();
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // With nothing selected only a toast is shown and no dialog opens.
                if (photoAdapter.getSelectedIds().size() < 1) {
                    ToastUtil.show(
                            DisplayUtil.isChinese() ?
                                    "请选择要删除的照片。" : "Please select the photos.");
                    return;
                }

                SDAlertDlg dlg = SDAlertDlg.show(getString(R.string.activity_servicer_picture_delete_prompt), ServicerPhotoEditActivity.this,
                        new SDAlertDlg.OnResultListener() {
                            @Override
                            public void onResult(boolean isSure) {
                                if (isSure) {
                                    // Selected ids are read when the user confirms, not when the
                                    // dialog opens.
                                    ArrayList<Long> ids = photoAdapter.getSelectedIds();
                                    deletePhotos(ids);
                                }
                            }
                        });
                dlg.setConfirmText(getString(R.string.delete));
                dlg.setCancelText(getString(R.string.cancel));
            }
        });
    }

    /**
     * Sends every id in one request; the loading dialog stays up until the server answers.
     */
    private void deletePhotos(final ArrayList<Long> ids) {
        LoadingDialog.show(this);

        JSONObject params = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Long id : ids) {
                array.put(id);
            }

            params.put("pids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiHelper.sendRequest("/media/photo/del", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask iTask) {
                LoadingDialog.dismiss(ServicerPhotoEditActivity.this);
                if (iTask.result.bSuccess) {
                    // RESULT_OK lets ServicerPhotoActivity reload its grid for request code 1003.
                    setResult(Activity.RESULT_OK);
                    ServicerPhotoEditActivity.this.finish();
                } else {
                    // On failure the screen stays open with the error shown.
                    ToastUtil.showError(iTask.result.getErrorMessage());
                }
            }
        });
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        // Closing via the cancel text reports RESULT_CANCELED, so the caller does not refresh.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_servicer_picture;
    }
}
