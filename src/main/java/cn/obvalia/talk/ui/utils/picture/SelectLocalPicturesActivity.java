/*
 * Lets the user pick local pictures or videos from a thumbnail grid, take a new photo with the
 * camera, or choose a blank white board, and hands the chosen items back to the caller. A
 * background loader scans the media store and calls onLoaded, which fills the album list and the
 * grid. PictureItemView cells and PictureGridAdapter read and change the activity's shared
 * selectedItems list, so the checkboxes, the confirm label and the preview screen all work from
 * one selection. finishWithSelection returns the selection either as an activity result or as an
 * EventBus event, depending on the picker scene.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.LongSparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.Params;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.image.ThumbnailLoader;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.picture.LocalPictureLoader.AlbumInfo;
import cn.obvalia.talk.ui.utils.picture.LocalPictureLoader.LoadCallback;
import cn.obvalia.talk.ui.utils.picture.LocalPictureLoader.PictureInfo;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;

import com.alvevel.reading.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * The grid, the album panel and the camera and white-board cells all route their clicks back into
 * this activity, which also receives the scan result through LoadCallback.
 */
public class SelectLocalPicturesActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoadCallback {
    /**
     * Static, so every instance shares it; initData overwrites it with the picture or video label,
     * and onLoaded uses it as the name of the synthetic all-items album.
     */
    private static String titleText =
            TalkApplication.getInstance().getString(R.string.all_pictures);

    private ArrayList<AlbumInfo> catalogs = new ArrayList<>();
    private TextView titleView;
    private GridView gridPictures;
    private TextView confirmButton;
    private ImageView takePhotoView;
    private ViewGroup whiteBoardView;
    private View bottomBar;
    private PictureCatalogsView catalogPanel;
    private LocalPictureLoader scanTask;
    private PictureSelectOption option;
    /**
     * -1 means the all-items album, the same bucket id onLoaded gives the synthetic album, so the
     * grid starts unfiltered.
     */
    private int selectedCatalogId = -1;
    /**
     * Entries are matched by path rather than by identity (see isItemSelected), so an entry
     * returned by the preview screen still checks the matching grid cell.
     */
    private ArrayList<PictureInfo> selectedItems = new ArrayList<>();
    private ArrayList<PictureInfo> allItems = new ArrayList<>();
    /**
     * Either a copy of allItems or a filtered subset; it is kept as a separate list so clearing it
     * in onItemClick leaves allItems intact.
     */
    private ArrayList<PictureInfo> visibleItems = new ArrayList<>();
    private ThumbnailLoader bitmapLoader;
    private AlbumAdapter catalogAdapter;
    private PictureGridAdapter gridAdapter;
    /**
     * Computed once and reused, so the file the camera is told to write is the same file the
     * result handler scans and returns.
     */
    private String cameraPicturePath;
    /**
     * Keyed by PictureInfo id; soft references let the collector reclaim thumbnails under memory
     * pressure, in which case getCachedBitmap returns null and the cell loads the thumbnail again.
     */
    private final LongSparseArray<SoftReference<Bitmap>> bitmapCache = new LongSparseArray<>();

    /**
     * 启动选取图片界面
     *
     * @param activity    界面句柄
     * @param option      选择选项
     * @param requestCode requestCode
     */
    public static void launch(Activity activity, PictureSelectOption option, int requestCode) {
        // Goes through the router with the option and request code as params rather than building
        // an Intent directly.
        Params params = new Params();
        params.put("option", option);
        params.put("request_code", requestCode);
        Router.getInstance().open(activity, "/app/util/select_picture", params);
    }

    /**
     * Does nothing unless param is a PictureSelectOption; the result comes back to the caller's
     * onActivityResult under requestCode.
     */
    public static void launchForResult(Activity activity, Object param, int requestCode) {
        if (param instanceof PictureSelectOption) {
            Intent intent = new Intent(activity, SelectLocalPicturesActivity.class);
            intent.putExtra("option", (PictureSelectOption) param);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // option is only assigned in initData, so a null here means no usable option came with the
        // Intent and the screen closes.
        if (option == null) {
            finish();
            return;
        }

        // With openCameraDirectly no media scan is started; onActivityResult then closes the
        // screen if the camera is cancelled.
        if (option.openCameraDirectly) {
            onClick(takePhotoView);
        } else {
            startScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume while option.landscape is set.
        if (option.landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // scanTask is only set by startScan, so when the camera was opened directly there is no
        // loader to stop and no cache to release.
        if (scanTask != null) {
            scanTask.cancel(true);
            bitmapLoader.stop();

            // Recycles every thumbnail that has not yet been collected, then empties the cache.
            for (int i = 0; i < bitmapCache.size(); ++i) {
                SoftReference<Bitmap> ref = bitmapCache.valueAt(i);
                Bitmap bmp = ref.get();
                if (bmp != null) {
                    bmp.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    @Override
    protected boolean initData() {
        option = (PictureSelectOption) getIntent().getSerializableExtra("option");
        if (option == null) {
            return false;
        }
        // The second grid cell is shown only for single selection in the default scene; every
        // other case forces it off before the adapter reads it.
        if (option.maxCount != 1 || option.scene != PictureSelectOption.PickerScene.kDefault) {
            option.showCameraEntry = false;
        }

        if (option.isPicture) {
            titleText = TalkApplication.getInstance().getString(R.string.all_pictures);
        } else {
            titleText = TalkApplication.getInstance().getString(R.string.all_videos);
        }
        bitmapLoader = new ThumbnailLoader(getContentResolver());
        return true;
    }

    @Override
    protected void getViews() {
        titleView = mNavBar.getTvCenter();
        titleView.setVisibility(View.VISIBLE);
        gridPictures = (GridView) findViewById(R.id.viewPictures);
        confirmButton = (TextView) findViewById(R.id.textConform);
        bottomBar = findViewById(R.id.ll_bottom_bar);

        catalogPanel = new PictureCatalogsView(this, this);
        catalogPanel.setVisibility(View.GONE);
        // In landscape the album panel is half the screen wide and 216dp tall, centred
        // horizontally; in portrait it fills the parent. Either way it sits below the nav bar and
        // starts hidden.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                option.landscape ? DisplayUtil.getScreenWidth(this) / 2 : RelativeLayout.LayoutParams.MATCH_PARENT,
                option.landscape ? DisplayUtil.dpToPx(216.0F, SelectLocalPicturesActivity.this) :
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        if (option.landscape) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        params.addRule(RelativeLayout.BELOW, R.id.navBar);
        catalogPanel.setLayoutParams(params);
        ViewGroup vg = (ViewGroup) findViewById(R.id.rootView);
        vg.addView(catalogPanel);
    }

    private void initTakePhotoView() {
        takePhotoView = new ImageView(this);
        takePhotoView.setImageResource(R.drawable.selector_take_photo_bg);
        takePhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * A full-size white cell with centred grey 12sp text, returned by the grid adapter as the
     * white-board entry.
     */
    private void initWhiteBoardView() {
        whiteBoardView = new LinearLayout(this);
        TextView tvBlankWhiteBoard = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tvBlankWhiteBoard.setLayoutParams(params);
        tvBlankWhiteBoard.setGravity(Gravity.CENTER);
        tvBlankWhiteBoard.setText(getString(R.string.blank_white_board_title));
        tvBlankWhiteBoard.setBackgroundColor(getResources().getColor(R.color.white));
        tvBlankWhiteBoard.setTextColor(getResources().getColor(R.color.text_color_92));
        tvBlankWhiteBoard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        whiteBoardView.addView(tvBlankWhiteBoard);
    }

    @Override
    protected void initViews() {
        // The camera and white-board views are created here before initGrid, because the grid
        // adapter hands out these exact instances and onClick tells them apart by reference.
        initTakePhotoView();
        initWhiteBoardView();
        updateConfirmButton();
        initGrid();
        mNavBar.getTvCenter().setText(titleText);
        catalogAdapter = new AlbumAdapter(this, this.catalogs, bitmapLoader, selectedCatalogId,
                option.isPicture);
        catalogPanel.getListCatalog().setAdapter(catalogAdapter);

        if (option.showBottomBar) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * With a limit the label reads like "OK(2/9)" for 2 of 9 selected (OK being the R.string.ok
     * text); with no limit it is "OK" when nothing is selected and "OK(3)" once 3 are picked.
     */
    private void updateConfirmButton() {
        if (option.maxCount > 0) {
            confirmButton.setText(getString(R.string.ok) + "(" + selectedItems.size() + "/"
                    + option.maxCount + ")");
        } else {
            if (selectedItems.isEmpty()) {
                confirmButton.setText(getString(R.string.ok));
            } else {
                confirmButton.setText(getString(R.string.ok) + "(" + selectedItems.size() + ")");
            }
        }
    }

    /**
     * Six columns in landscape, three otherwise.
     */
    private int getColumnCount() {
        return this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? 6 : 3;
    }

    /**
     * Returns the full screen width; initGrid splits it into columns.
     */
    private int getColumnWidth() {
        return DisplayUtil.getScreenWidth(this);
    }

    private void initGrid() {
        int columnCount = getColumnCount();
        int verticalSpacing = DisplayUtil.dpToPx(6.0F, this);
        int horizontalSpacing = DisplayUtil.dpToPx(4.0F, this);
        int columnWidth = getColumnWidth();
        // Example: a 1081 px screen, 3 columns and a spacing dpToPx value of 12 give (1081 - 24) /
        // 3 = 352 px per column after integer division.
        columnWidth -= horizontalSpacing * (columnCount - 1);
        columnWidth /= columnCount;

        // The last column takes the rounding remainder: 1081 - (12 + 352) * 2 = 353 px, so the row
        // fills the screen exactly.
        int lastColumnWidth = getColumnWidth() - (horizontalSpacing + columnWidth) * (columnCount - 1);

        gridPictures.setNumColumns(columnCount);
        gridPictures.setVerticalSpacing(horizontalSpacing);
        gridPictures.setHorizontalSpacing(horizontalSpacing);
        // The 6dp verticalSpacing value goes into the adapter's horizontalSpacing field, where it
        // becomes the top padding of the first row.
        gridAdapter = new PictureGridAdapter(columnCount, verticalSpacing,
                columnWidth, lastColumnWidth);
        gridPictures.setAdapter(gridAdapter);
    }

    @Override
    protected void registerListeners() {
        confirmButton.setOnClickListener(this);
        takePhotoView.setOnClickListener(this);
        whiteBoardView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        catalogPanel.getListCatalog().setOnItemClickListener(this);
    }

    private void startScan() {
        LoadingDialog.show(this, true);
        scanTask = new LocalPictureLoader(getContentResolver(), option.isPicture, this);
        // Runs on the shared thread pool; the result comes back through onLoaded, which also
        // dismisses the loading dialog shown here.
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        bitmapLoader.start();
    }

    @Override
    public void onLoaded(ArrayList<PictureInfo> items, ArrayList<AlbumInfo> albums) {
        LoadingDialog.dismiss(this);
        allItems = items;
        catalogs = albums;
        if (!allItems.isEmpty()) {
            PictureInfo firstItem = allItems.get(0);
            AlbumInfo info = new AlbumInfo();
            info.bucketId = -1;
            info.bucketName = titleText;
            info.count = allItems.size();
            info.coverId = firstItem.id;
            info.coverPath = firstItem.path;
            catalogs.add(0, info);
        }

        // Only empty when the scan found nothing, since any item adds the synthetic album; the
        // title arrow is removed because the panel cannot be opened.
        if (catalogs.isEmpty()) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Copied, so later filtering by album clears and refills visibleItems without touching
        // allItems.
        visibleItems = new ArrayList<>(allItems);
        gridAdapter.notifyDataSetChanged();
        catalogAdapter.setAlbums(catalogs);
    }

    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        int id = v.getId();
        if (R.id.textConform == id) {
            finishWithSelection();
        } else if (R.id.tvCenter == id) {
            // The album panel only opens once there is at least one album to list.
            if (!catalogs.isEmpty()) {
                toggleCatalogPanel();
            }
        } else if (takePhotoView == v) {
            // The camera opens only while the selection limit is not yet reached; canSelectMore
            // shows a toast otherwise.
            if (canSelectMore()) {
                launchCamera();
            }
        } else if (whiteBoardView == v) {
            // 返回空白白板
            selectedItems.clear();
            // The white board replaces any current selection with a single entry whose path comes
            // from the online config key white_board_url.
            selectedItems.add(new PictureInfo(AppComponents.getOnlineConfig().getString("white_board_url"), false));
            finishWithSelection();
        }
    }

    /**
     * Shows or hides the album panel and flips the title arrow to match; hiding uses INVISIBLE,
     * not GONE.
     */
    void toggleCatalogPanel() {
        if (catalogPanel.getVisibility() == View.VISIBLE) {
            catalogPanel.setVisibility(View.INVISIBLE);
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
        } else {
            catalogPanel.setVisibility(View.VISIBLE);
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrorw_up, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            // Request 1 is the camera capture started by launchCamera; getCameraPicturePath
            // returns the same path the camera was told to write.
            if (requestCode == 1) {
                // Asks the media scanner to index the new photo so it appears in the gallery.
                MediaScannerConnection.scanFile(this,
                        new String[]{getCameraPicturePath()}, null, null
                );
                selectedItems.add(new PictureInfo(getCameraPicturePath()));
                finishWithSelection();
            } else if (requestCode == 1000) {
                boolean send = data.getBooleanExtra("send", false);
                selectedItems = (ArrayList<PictureInfo>) data.getSerializableExtra("selected_pics");
                if (send) {
                    finishWithSelection();
                } else {
                    updateConfirmButton();
                    gridAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 1) {
            // A cancelled camera closes the screen only when it was opened directly, since no grid
            // was loaded in that mode.
            if (option.openCameraDirectly) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void finishWithSelection() {
        final String minSize = getString(R.string.select_one_pic_at_least);
        // An empty selection only shows a toast and keeps the screen open.
        if (selectedItems != null && selectedItems.size() == 0) {
            ToastUtil.show(minSize);
            return;
        }
        // For chat, photo-album and inner-photo scenes the paths are posted as an EnumValue event
        // and the screen closes without setting a result; every other scene returns the
        // PictureInfo list under "pics".
        if (option.scene == PictureSelectOption.PickerScene.kChatImage || option.scene ==
                PictureSelectOption.PickerScene.kPhotoAlbumImage || option.scene == PictureSelectOption.PickerScene.kInnerPhoto) {
            // Disabling confirm first means a further tap while the screen is finishing cannot
            // reach this code again.
            confirmButton.setEnabled(false);
            // kPhotoAlbumImage maps to kPhotoAlbumAddImageSelected, kInnerPhoto to
            // kInnerPhotoSelected, and the remaining case, kChatImage, to kMessageImageSelected.
            ImageSelectSource source =
                    option.scene == PictureSelectOption.PickerScene.kPhotoAlbumImage ? ImageSelectSource.kPhotoAlbumAddImageSelected
                            : option.scene == PictureSelectOption.PickerScene.kInnerPhoto ?
                            ImageSelectSource.kInnerPhotoSelected :
                            ImageSelectSource.kMessageImageSelected;
            ArrayList<String> paths = new ArrayList<>();
            for (PictureInfo info : selectedItems) {
                paths.add(info.getPath());
            }
            EnumValue gridCount = new EnumValue(source);
            gridCount.setValue(paths);
            EventBus.getDefault().post(gridCount);
            finish();
            return;
        }

        final Intent intent = new Intent();
        intent.putExtra("pics", selectedItems);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private boolean canSelectMore() {
        // A maxCount of zero or below means no limit.
        if (option.maxCount <= 0) {
            return true;
        }
        // At the limit, a toast names the maximum (picture or video wording) and the caller should
        // not add another item.
        if (selectedItems.size() >= option.maxCount) {
            ToastUtil.show(getString(option.isPicture ? R.string.select_x_pics_at_most :
                    R.string.select_x_videos_at_most, option.maxCount));
            return false;
        }
        return true;
    }

    private String getCameraPicturePath() {
        // Prefers DCIM/Camera on external storage, creating the folder if needed, and names the
        // file after the current time in milliseconds, such as Camera/<millis>.jpg.
        if (cameraPicturePath == null) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null) {
                File target = new File(dir.getPath() + "/DCIM/Camera");
                target.mkdirs();
                cameraPicturePath = target.getPath() + "/" + System.currentTimeMillis() + ".jpg";
            } else {
                // Falls back to the app's external cache dir; if that is also unavailable, the
                // screen closes with a toast and the path stays null.
                File f = TalkApplication.getInstance().getExternalCacheDir();
                if (f != null) {
                    cameraPicturePath = f.getPath() + "/" + System.currentTimeMillis() + ".jpg";
                } else {
                    finish();
                    ToastUtil.show("SD卡不可用，请打开存储权限！");
                }
            }
        }
        return cameraPicturePath;
    }

    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture is written to this file, whose path onActivityResult then reads back through
        // the cached cameraPicturePath.
        Uri imgUri = Uri.fromFile(new File(getCameraPicturePath()));
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        // Checking for a handler first avoids starting an intent no app can serve; without one
        // only a toast is shown.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, 1);
        } else {
            ToastUtil.show("相机不可用，请检查相机权限");
        }
    }

    /**
     * Returns null both when the id was never cached and when its soft reference has been cleared.
     */
    private Bitmap getCachedBitmap(long id) {
        SoftReference<Bitmap> ref = bitmapCache.get(id);
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    private void cacheBitmap(long id, Bitmap bmp) {
        bitmapCache.put(id, new SoftReference<>(bmp));
    }

    @AutoClick
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ClickTracker.reportItemClick(parent, view, position);
        toggleCatalogPanel();
        final AlbumInfo info = catalogs.get(position);
        if (selectedCatalogId == info.bucketId) {
            return;
        }
        titleView.setText(info.bucketName);
        selectedCatalogId = info.bucketId;
        // Bucket -1 is the synthetic all-items album, so it restores a full copy; any other bucket
        // keeps only items with that bucketId.
        if (-1 == selectedCatalogId) {
            visibleItems = new ArrayList<>(allItems);
        } else {
            visibleItems.clear();
            for (PictureInfo pictureInfo : allItems) {
                if (pictureInfo.bucketId == selectedCatalogId) {
                    visibleItems.add(pictureInfo);
                }
            }
        }
        // Passes the newly selected bucket id to the album adapter.
        catalogAdapter.setThumbSize(selectedCatalogId);
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_pictures;
    }

    /**
     * One grid cell: the thumbnail, a mask shown when selected, a checkbox in the top-right and,
     * for videos, an icon in the bottom-right. It loads its thumbnail through bitmapLoader and
     * reads and edits the activity's selection.
     */
    private class PictureItemView extends FrameLayout implements ThumbnailLoader.Callback {

        private final ImageView imageView;
        private final ImageView maskView;
        private final ImageView checkView;
        /**
         * The item the cell currently shows; cells are reused by the grid, so it changes as the
         * user scrolls.
         */
        private PictureInfo boundItem;
        private ImageView videoIconView;

        public PictureItemView(Context context, boolean showSelect) {
            super(context);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.addView(imageView);

            maskView = new ImageView(context);
            FrameLayout.LayoutParams maskLP = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            maskView.setImageResource(R.drawable.icon_selected_img_mask);
            maskView.setVisibility(View.INVISIBLE);
            this.addView(maskView, maskLP);

            checkView = new ImageView(context);
            int margin = getResources().getDimensionPixelSize(R.dimen.dp_5);
            FrameLayout.LayoutParams ivChecLp = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ivChecLp.gravity = Gravity.RIGHT | Gravity.TOP;
            checkView.setLayoutParams(ivChecLp);
            checkView.setImageResource(R.drawable.bg_selector_picture);
            // The large left and bottom padding widens the checkbox's touch area toward the cell
            // centre without moving the icon from the corner.
            checkView.setPadding(margin * 8, margin, margin, margin * 8);

            // The checkbox is only added when the bottom bar is shown, but its listener is still
            // set below, so the grid's item click can run the same selection logic through
            // performClick.
            if (showSelect) {
                this.addView(checkView);
            }

            if (!option.isPicture) {
                videoIconView = new ImageView(context);
                FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                videoLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                videoIconView.setLayoutParams(videoLayoutParams);
                videoIconView.setImageResource(R.drawable.select_video_icon);
                this.addView(videoIconView);
            }

            // Toggles boundItem. In single-select mode, choosing a new item first clears the old
            // one and refreshes the grid so the other cell loses its check; setChecked then shows
            // the actual state, which stays unchecked if canSelectMore refused.
            checkView.setOnClickListener(new OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (isItemSelected(boundItem)) {
                        removeSelectedItem(boundItem);
                    } else {
                        if (option.maxCount == 1) {
                            selectedItems.clear();
                            gridAdapter.notifyDataSetChanged();
                        }

                        if (!canSelectMore()) {
                            return;
                        }

                        selectedItems.add(boundItem);
                    }
                    setChecked(isItemSelected(boundItem));
                    updateConfirmButton();
                }
            });
        }

        private void setChecked(boolean checked) {
            // Unchecking uses GONE while bind hides the mask with INVISIBLE; both leave it hidden.
            maskView.setVisibility(checked ? View.VISIBLE : View.GONE);
            checkView.setSelected(checked);
        }

        public void bind(PictureInfo info) {
            // Rebinding the same item only refreshes the checked state, so a redraw neither
            // reloads the thumbnail nor cancels its pending load.
            if (boundItem == info) {
                setChecked(isItemSelected(boundItem));
                return;
            }

            // Cancels the pending load for the previous item before the cell is reused for a new
            // one.
            bitmapLoader.cancel(boundItem);
            boundItem = info;
            // A null item shows the camera background and hides the mask and checkbox.
            if (info == null) {
                imageView.setImageResource(R.drawable.selector_take_photo_bg);
                maskView.setVisibility(View.INVISIBLE);
                checkView.setVisibility(View.INVISIBLE);
            } else {
                // 如果有缓存，先用缓存
                final Bitmap bmp = getCachedBitmap(info.id);
                // A null cached bitmap clears the image left over from the previous item until the
                // async load finishes.
                imageView.setImageBitmap(bmp);
                if (bmp == null) {
                    // 如果缓存不存在，需要异步加载
                    bitmapLoader.load(info, option.isPicture, info.id, info.path, this);
                }

                checkView.setVisibility(View.VISIBLE);
                setChecked(isItemSelected(boundItem));
            }
        }

        @Override
        public void onBitmapLoaded(Object tag, Bitmap bitmap) {
            if (bitmap == null) {
                // 加载失败则不变
                return;
            }
            PictureInfo info = (PictureInfo) tag;
            // 加载好缓存起来
            cacheBitmap(info.id, bitmap);
            if (boundItem == tag) {
                imageView.setImageBitmap(bitmap);
            }
        }

        public PictureInfo getBoundItem() {
            return boundItem;
        }

        /**
         * Compares by path, so two PictureInfo objects with the same path count as the same
         * selection.
         */
        private boolean isItemSelected(PictureInfo info) {
            for (PictureInfo item : selectedItems) {
                if (item.getPath().equals(info.getPath())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns straight after removing, so the loop never continues over the changed list.
         */
        private boolean removeSelectedItem(PictureInfo info) {
            for (PictureInfo item : selectedItems) {
                if (item.getPath().equals(info.getPath())) {
                    selectedItems.remove(item);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Lays out the grid: for pictures the first cell is the camera entry and, when showCameraEntry
     * is set, the second is the white board; item cells follow. Each cell gets its size from the
     * precomputed column widths.
     */
    private class PictureGridAdapter extends BaseAdapter {
        private final int columnCount;
        private final int horizontalSpacing;
        private final int itemWidth;
        private final int lastItemWidth;

        public PictureGridAdapter(int columnCount, int horizontalSpacing, int columnWidth, int lastColumnWidth) {
            super();
            this.columnCount = columnCount;
            this.horizontalSpacing = horizontalSpacing;
            this.itemWidth = columnWidth;
            this.lastItemWidth = lastColumnWidth;
        }

        @Override
        public int getCount() {
            // 选图片时首格为拍照入口，showCameraEntry 为真时第二格为白板
            // 选视频时只显示视频
            return visibleItems.size() + (option.isPicture
                    ? (option.showCameraEntry ? 2 : 1) : 0);
        }

        @Override
        public int getViewTypeCount() {
            return option.isPicture ? (option.showCameraEntry ? 3 : 2) : 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (option.isPicture) {
                if (position == 0) {
                    return 1;
                } else {
                    return (position == 1 && option.showCameraEntry) ? 2 : 0;
                }
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            final int itemViewType = getItemViewType(position);
            if (itemViewType == 0) {
                if (convertView == null) {
                    convertView = new PictureItemView(SelectLocalPicturesActivity.this,
                            option.showBottomBar);
                }
                final PictureItemView itemView = (PictureItemView) convertView;
                // Turns the grid position into an index in visibleItems by skipping the leading
                // cells: 2 with the white board, 1 with only the camera, 0 for videos.
                int idx = position;
                if (option.isPicture) {
                    if (option.showCameraEntry) {
                        idx -= 2;
                    } else {
                        idx -= 1;
                    }
                }
                if (idx < visibleItems.size()) {
                    itemView.bind(visibleItems.get(idx));
                }
                view = convertView;
                view.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        // Under the limit, a tap toggles the cell, then opens the preview (with
                        // bottom bar), finishes straight away (without one) or plays the video.
                        // With maxCount 0 the test 0 < 0 fails, so unlimited mode only toggles.
                        if (selectedItems.size() < option.maxCount) {
                            itemView.checkView.performClick();
                            if (option.isPicture) {
                                if (option.showBottomBar) {
                                    // The preview opens at the tapped item's index in visibleItems
                                    // and returns through request 1000.
                                    ShowBigPictureActivity.start(SelectLocalPicturesActivity.this,
                                            visibleItems,
                                            option.showCameraEntry ? position - 2 : position - 1,
                                            true,
                                            option.landscape, selectedItems, option.maxCount, 1000);
                                } else {
                                    finishWithSelection();
                                }
                            } else {
                                VideoPlayActivity.openByRoute(SelectLocalPicturesActivity.this,
                                        itemView.getBoundItem().path);
                            }
                        } else {
                            // At the limit in single-select mode, tapping another item swaps the
                            // selection to it and continues as above; the final refresh clears the
                            // old cell's check. Otherwise the tap only toggles, so it can deselect
                            // but not add.
                            if (option.maxCount == 1 && !itemView.isItemSelected(itemView.getBoundItem())) {
                                selectedItems.clear();
                                itemView.checkView.performClick();
                                if (option.isPicture) {
                                    if (option.showBottomBar) {
                                        ShowBigPictureActivity.start(SelectLocalPicturesActivity.this,
                                                visibleItems,
                                                option.showCameraEntry ? position - 2 : position - 1,
                                                true,
                                                option.landscape, selectedItems, option.maxCount, 1000);
                                    } else {
                                        finishWithSelection();
                                    }
                                }
                                PictureGridAdapter.this.notifyDataSetChanged();
                            } else {
                                itemView.checkView.performClick();
                            }
                        }
                    }
                });
            } else if (2 == itemViewType) {
                view = whiteBoardView;
            } else {
                view = takePhotoView;
            }

            int horizontalPadding = 0;
            // Only the first row gets top padding, equal to the 6dp value passed in.
            if (position / columnCount == 0) {
                horizontalPadding = horizontalSpacing;
            }
            view.setPadding(0, horizontalPadding, 0, 0);

            // Every columnCount-th cell is in the last column and takes the wider remainder width:
            // with 3 columns, positions 2, 5, 8 and so on.
            int w = (position + 1) % columnCount == 0 ? lastItemWidth : itemWidth;
            // Height is the column width plus the top padding, so first-row cells keep a square
            // image area below their padding.
            int h = itemWidth + horizontalPadding;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Layout params are only replaced when the size changes, which avoids an extra layout
            // pass for reused cells already the right size.
            if (params == null || w != params.width || h != params.height) {
                view.setLayoutParams(new AbsListView.LayoutParams(w, h));
            }

            return view;
        }

    }
}
