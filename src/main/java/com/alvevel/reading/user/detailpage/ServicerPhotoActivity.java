/*
 * Shows a user's photos in a three-column grid fed by a PhotoListLoader, and lets the owner add or
 * manage them. When the viewed user is the signed-in user, the nav bar gets an edit action and
 * grid taps are split between adding photos and viewing; other users only get the full-screen
 * viewer. Paths picked in the album arrive as an event and are uploaded one at a time: each is
 * compressed to a temporary file, uploaded through ImageUploader, registered with
 * "/media/photo/add", and removed from the shared list before the next is started. Editing happens
 * in ServicerPhotoEditActivity under request code 1003, whose OK result refreshes the grid, and
 * avatar results from AvatarPickActivity rebuild the loader's account before refreshing.
 */
package com.alvevel.reading.user.detailpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.data.picture.PhotoItem;
import cn.cydevex.data.picture.Picture;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.list.RefreshableGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.media.PhotoListLoader;
import cn.obvalia.talk.ui.avatar.AvatarPickActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.ImageUploader;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOption;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.SelfProfileManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicerPhotoActivity extends AvatarPickActivity {
    private UserInfo servicer;
    private PhotoListLoader photoSource;
    private PhotoGridAdapter photoAdapter;
    private QueryGridView photoGrid;

    /**
     * servicer must be non-null because its id is formatted into the history path; category and
     * label are reported only when both are given.
     */
    private static void launchPhotoPage(Activity activity, UserInfo servicer, String category, String label, int requestCode) {
        Intent intent = new Intent(activity, ServicerPhotoActivity.class);
        intent.putExtra("servicer", servicer);

        if (label != null && category != null) {
            Logger.info(category + "：" + label);
            ShareReport.reportEvent(activity, category, label);
        }
        // Records a route history entry for this screen, since it is started by intent rather than
        // through Router.open.
        Router.getInstance().addHistory(new Pair<String, String>(
                ServicerPhotoActivity.class.getName(),
                String.format("/user/photo/%d", servicer.getId())));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openServicerPhotos(Activity activity, UserInfo servicer) {
        // Passes no category or label, so nothing is reported, and uses request code 0.
        launchPhotoPage(activity, servicer, null, null, 0);
    }

    @Override
    protected boolean initData() {
        super.initData();
        Intent intent = getIntent();
        servicer = (UserInfo) intent.getSerializableExtra("servicer");
        // Without a servicer there is nothing to load, so startup is refused.
        if (servicer == null) {
            return false;
        }

        // The edit screen builds the same loader for the servicer but with false for this flag.
        photoSource = new PhotoListLoader(servicer, true);
        return true;
    }

    @Override
    protected void getViews() {
        photoGrid = (QueryGridView) findViewById(R.id.viewPictures);
    }

    private void setupGrid() {
        // The same 3dp margin is used for grid spacing, vertical padding and the adapter's cell
        // sizing.
        int margin = DisplayUtil.dipToPixels(3.f, this);
        RefreshableGridView grid = (RefreshableGridView) photoGrid.getRefreshableView();
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(margin);
        grid.setVerticalSpacing(margin);
        grid.setPadding(0, margin, 0, margin);
        photoAdapter = new PhotoGridAdapter(this, photoSource);
        // The adapter gets the same column count and margin as the grid above.
        photoAdapter.updateItemSize(3, margin);
        // Requests the next page once the last cell becomes visible.
        photoGrid.setLoadMoreOnLastItemVisible(true);
        photoGrid.bind(photoSource, photoAdapter);
        RefreshableGridView view = (RefreshableGridView) photoGrid.getRefreshableView();

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @AutoClick
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClickTracker.reportItemClick(parent, view, position);

                // On the owner's own page the first two cells are the album and camera entries
                if (servicer.getId() == AppComponents.getAccountManager().getUid()) {
                    // Position 0 takes the album branch only when the adapter's first item has id
                    // 0; otherwise the tap falls through to the viewer branch.
                    if (position == 0 && ((PhotoItem) photoAdapter.getItem(0)).getId() == 0) {
                        PictureSelectOption option = new PictureSelectOption();
                        option.scene = PictureSelectOption.PickerScene.kPhotoAlbumImage;

                        SelectLocalPicturesActivity.launch(ServicerPhotoActivity.this,
                                option, 0);
                    } else if (position == 1) {
                        // The camera permission check runs before selectPicture, inherited from
                        // AvatarPickActivity, starts picking.
                        DisplayUtil.checkCameraPermission(ServicerPhotoActivity.this);
                        selectPicture();
                    } else {
                        // Only items from index 2 onward are real photos here, so the viewer index
                        // is shifted: tapping position 5 opens the list at index 3.
                        ArrayList<Picture> url = new ArrayList<Picture>();
                        for (int i = 2; i < photoAdapter.getCount(); ++i) {
                            PhotoItem item = (PhotoItem) ServicerPhotoActivity.this.photoAdapter.getItem(i);
                            url.add(item.getPictureData(ServicerPhotoActivity.this));
                        }

                        ShowBigPictureActivity.show(ServicerPhotoActivity.this, url, position - 2);
                    }
                } else {
                    // For other users every cell is a photo, so the list starts at 0 and the
                    // position is used unchanged.
                    ArrayList<Picture> url = new ArrayList<Picture>();
                    for (int i = 0; i < photoAdapter.getCount(); ++i) {
                        PhotoItem item = (PhotoItem) ServicerPhotoActivity.this.photoAdapter.getItem(i);
                        url.add(item.getPictureData(ServicerPhotoActivity.this));
                    }
                    ShowBigPictureActivity.show(ServicerPhotoActivity.this, url, position);
                }
            }
        });

        // Triggers the first load once adapter and grid are bound.
        photoSource.refresh();
    }

    @Override
    protected void initViews() {
        // Only the owner gets the edit text on the right, which leads to onNavBarRightViewClick.
        if (servicer.getId() == AppComponents.getAccountManager().getUid()) {
            mNavBar.setLeftText(getString(R.string.activity_servicer_picture_title));
            mNavBar.setRightText(getString(R.string.activity_servicer_picture_edit));

        } else {
            mNavBar.setLeftText(getString(R.string.activity_servicer_picture_title_student));
        }
        this.setupGrid();
    }

    @Override
    protected void registerListeners() {
    }

    /**
     * Handles the head of the list and recurses on the same list; each path leaves it whether
     * skipped or uploaded, and the dialog is dismissed and the grid refreshed once it is empty.
     * For example [a, "", b] uploads a, drops the empty entry, uploads b, then refreshes. A failed
     * upload or register request stops the chain, leaving the remaining paths unsent.
     */
    private void uploadPhotos(final ArrayList<String> photos) {
        if (photos == null || photos.size() == 0) {
            return;
        }

        final String path = photos.get(0);
        if (!LoadingDialog.isShowing(this)) {
            LoadingDialog.show(this);
        }

        // Empty paths are dropped and processing moves to the next path, or finishes if none
        // remain.
        if (TextUtils.isEmpty(path)) {
            photos.remove(path);
            if (photos.size() > 0) {
                uploadPhotos(photos);
            } else {
                LoadingDialog.dismiss(this);
                ServicerPhotoActivity.this.photoSource.refresh();
            }
            return;
        }
        final long t = System.currentTimeMillis();
        // The temporary file name is the current time in milliseconds inside the path manager's
        // directory.
        final String croppedPhoto =
                AppComponents.getPathManager().getDirectory() + t;
        boolean compress =
                DrawableLoader.compressImage(new File(path),
                        new File(croppedPhoto),
                        DrawableLoader.DEFAULT_OPTIONS);
        // Falling back to path and then nulling on equality leaves compressedPath non-null only
        // when compression succeeded.
        String compressedPath = compress ? croppedPhoto : path;
        if (compressedPath.equals(path)) {
            compressedPath = null;
        }

        // Photos that could not be compressed are skipped
        if (compressedPath == null) {
            photos.remove(path);
            if (photos.size() > 0) {
                uploadPhotos(photos);
            } else {
                LoadingDialog.dismiss(this);
                ServicerPhotoActivity.this.photoSource.refresh();
            }
            return;
        }
        // Created per call, so each register request carries only the current photo.
        final JSONObject params = new JSONObject();
        LoadingDialog.show(this);
        final String uploadPath = compressedPath;
        ImageUploader.uploadImage(null, new ImageItem(null, uploadPath), new ImageUploader.UploadCallback() {
            @Override
            public void onSuccess(ImageItem iPhoto) {
                photos.remove(path);
                // The compressed copy is temporary and is deleted once uploaded.
                if (uploadPath != null && (new File(uploadPath)).exists()) {
                    new File(uploadPath).delete();
                }

                try {
                    JSONArray infos = new JSONArray();
                    JSONObject photo = new JSONObject();
                    // The server receives a one-element "infos" array with the tiny and origin
                    // URLs of the uploaded image.
                    photo.put("tiny", iPhoto.getTinyUrl());
                    photo.put("origin", iPhoto.getOriginUrl());
                    infos.put(photo);
                    params.put("infos", infos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ApiHelper.sendRequest("/media/photo/add", params, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask iTask) {
                        // Only after the server accepts this photo is the next one started.
                        if (iTask.result.bSuccess) {
                            if (photos.size() > 0) {
                                uploadPhotos(photos);
                            } else {
                                LoadingDialog.dismiss(ServicerPhotoActivity.this);
                                ServicerPhotoActivity.this.photoSource.refresh();
                            }
                        } else {
                            LoadingDialog.dismiss(ServicerPhotoActivity.this);
                            ToastUtil.showError(iTask.result.getErrorMessage());
                        }
                    }
                });
            }

            @Override
            public void onFailure(String reason) {
                // On upload failure the temporary file is removed and the path stays in the list,
                // but no further uploads run.
                if (uploadPath != null && (new File(uploadPath)).exists()) {
                    new File(uploadPath).delete();
                }
                LoadingDialog.dismiss(ServicerPhotoActivity.this);
                ToastUtil.showError(reason);
            }
        });

    }

    @Override
    protected void onPictureCropped(Bitmap originImage) {

    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);

        // Only album selections are handled; a null path list is ignored.
        if (event.getType() == ImageSelectSource.kPhotoAlbumAddImageSelected) {
            ArrayList<String> paths = (ArrayList<String>) event.getValue();
            if (paths != null) {
                uploadPhotos(paths);
            }
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        // Request code 1003 is matched in onActivityResult to refresh after edits.
        ServicerPhotoEditActivity.launch(this, servicer, 1003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result, including avatar picking, goes to AvatarPickActivity's
        // handling.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            photoSource.refresh();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResult(boolean succeed, String errorMessage) {
        super.onResult(succeed, errorMessage);

        // After an avatar result, the self profile is refreshed and the loader is rebound to a
        // UserInfo built from the account manager's current uid, name and avatar, then reloaded.
        SelfProfileManager.getInstance().refreshProfile();
        AccountManager accountManager = AppComponents.getAccountManager();
        UserInfo newUser = new UserInfo(accountManager.getUid(), accountManager.getUserName(), accountManager.getAvatar(), accountManager.getAvatar(), TalkApplication.getClientType());
        this.photoSource.setAccount(newUser);
        photoSource.refresh();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_servicer_picture;
    }
}
