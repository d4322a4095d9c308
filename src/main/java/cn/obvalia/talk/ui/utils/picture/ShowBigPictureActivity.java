/*
 * Shows pictures full screen in a pager, either as a plain viewer or as a selection screen that
 * returns the chosen pictures. start puts the picture list in a static field and passes index,
 * mode, selected set, limit and orientation as Intent extras. It launches for a result only in
 * selectable mode, and initData reads the extras back before the views are built. In selectable
 * mode, a check box tracks whether the current page is in selectedPics, and the send button shows
 * the running count. The send button, the back button and the back key all finish with RESULT_OK,
 * carrying the selection and a send flag.
 */
package cn.obvalia.talk.ui.utils.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.common.track.StatReporter;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class ShowBigPictureActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private final static String kSelectedPics = "selected_pics";
    private final static String kIndex = "index";
    private final static String kSelectAble = "select_able";
    private final static String kCount = "count";
    private static final String kLandscape =  "landscape";

    /**
     * Shared between start and the activity instance. Each call to start replaces it, so the
     * activity shows whichever list was set last.
     */
    private static ArrayList<LocalPictureLoader.PictureInfo> pictures = new ArrayList<>();

    private Button sendButton;
    private ViewPagerFixed viewPager;
    private TextView countText;
    private CheckBox checkBox;
    private ImageView backButton;
    private View topBar;
    private View bottomBar;

    private int index = 0;
    /**
     * Set before the pager changes the check box in code, so the listener skips that one change
     * instead of editing the selection.
     */
    private boolean ignoreCheckChange = false;

    private boolean selectable;
    /**
     * Null in viewer mode. In selectable mode, edits reach the caller through the result Intent
     * built in finishWithResult.
     */
    private ArrayList<LocalPictureLoader.PictureInfo> selectedPics;
    /**
     * Zero or less means no limit, both in canSelectMore and in updateSendButton.
     */
    private int maxCount;
    private boolean landscape;

    public static void show(Context context, ArrayList<Picture> items, int index) {
        ArrayList<LocalPictureLoader.PictureInfo> pics = new ArrayList<>();
        if (items != null) {
            for (Picture imageItem : items) {
                // Uses the local path when one exists and the URL otherwise; either one becomes
                // the entry's path.
                if (imageItem.hasLocalPath()) {
                    pics.add(new LocalPictureLoader.PictureInfo(imageItem.getLocalPath()));
                } else {
                    pics.add(new LocalPictureLoader.PictureInfo(imageItem.getUrl()));
                }
            }
        }
        // Viewer mode: not selectable, no forced landscape, no selected set, no limit, and a
        // request code that goes unused.
        start(context, pics, index, false, false, null, 0, 0);
    }

    public static void start(Context context, ArrayList<LocalPictureLoader.PictureInfo> pictures, int index,
                             boolean selectable, boolean landscape, ArrayList<LocalPictureLoader.PictureInfo> selected, int count, int requestCode) {
        Intent intent = new Intent(context, ShowBigPictureActivity.class);
        // Stored before the empty check, so a null or empty list still replaces the previous one,
        // even though nothing is launched.
        ShowBigPictureActivity.pictures = pictures;
        if (ShowBigPictureActivity.pictures == null || ShowBigPictureActivity.pictures.size() == 0) {
            return;
        }
        intent.putExtra(kIndex, index);
        intent.putExtra(kSelectAble, selectable);
        intent.putExtra(kSelectedPics, selected);
        intent.putExtra(kCount, count);
        intent.putExtra(kLandscape, landscape);
        Router.getInstance().addHistory(new Pair<String, String>(ShowBigPictureActivity.class.getName(),
                "/app/util/show_big_picture"));
        // Selectable mode requires an Activity context, because it launches for a result.
        if (selectable) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected boolean initData() {
        maxCount = getIntent().getIntExtra(kCount, 0);
        selectedPics = (ArrayList<LocalPictureLoader.PictureInfo>) getIntent().getSerializableExtra(kSelectedPics);
        index = getIntent().getIntExtra(kIndex, 0);
        selectable = getIntent().getBooleanExtra(kSelectAble, false);
        landscape = getIntent().getBooleanExtra(kLandscape, false);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance logs the event and finishes at once instead of showing pictures.
        if (null != savedInstanceState) {
            StatReporter.reportModuleLog("crashTrace", "reinstall activity");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume; without the landscape flag the orientation is left unchanged.
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_show_big_picture;
    }

    @Override
    protected void getViews() {
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        backButton = (ImageView) findViewById(R.id.ivBack);
        sendButton = (Button) findViewById(R.id.bnSend);
        countText = (TextView) findViewById(R.id.tvCount);
        topBar = findViewById(R.id.vgTop);
        bottomBar = findViewById(R.id.vgBottom);
    }

    @Override
    protected void initViews() {
        // Shows a 1-based position, so index 0 of 5 pictures reads 1/5.
        countText.setText(index + 1 + "/" + pictures.size());
        viewPager.setAdapter(new PictureAdapter());
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(this);
        viewPager.setEnabled(false);

        if (!selectable) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            // Selectable mode shows both bars and hides the counter; viewer mode hides both bars
            // and keeps the counter.
            countText.setVisibility(View.GONE);
        }

        updateSendButton();
    }

    private boolean canSelectMore() {
        // With maxCount 3 and three pictures already selected, checking a fourth shows a toast and
        // returns false.
        if (maxCount <= 0) {
            return true;
        }

        if (selectedPics.size() >= maxCount) {
            ToastUtil.show(getString(R.string.select_x_pics_at_most, maxCount));
            return false;
        }

        return true;
    }

    @Override
    protected void registerListeners() {
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @AutoClick
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ClickTracker.reportClick(buttonView);
                if (ignoreCheckChange) {
                    ignoreCheckChange = false;
                    return;
                }
                if (isChecked) {
                    // Single-pick mode replaces the selection: checking a new picture when one is
                    // already chosen swaps it in instead of hitting the limit.
                    if (maxCount == 1 && !selectedPics.isEmpty() && !isSelected(pictures.get(index))) {
                        selectedPics.clear();
                        selectedPics.add(pictures.get(index));
                    } else if (canSelectMore()) {
                        if (!isSelected(pictures.get(index))) {
                            selectedPics.add(pictures.get(index));
                        }
                    } else {
                        // Unchecking in code calls this listener again with isChecked false; the
                        // current picture is not selected, so that call removes nothing.
                        buttonView.setChecked(false);
                    }
                } else {
                    if (isSelected(pictures.get(index))) {
                        deselect(pictures.get(index));
                    }
                }
                updateSendButton();
            }
        });
    }

    @AutoClick
    @Override
    public void onClick(View view) {
        ClickTracker.reportClick(view);
        int id = view.getId();
        if (R.id.bnSend == id) {
            finishWithResult(true);
        } else if (R.id.ivBack == id) {
            finishWithResult(false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs on every scroll frame and syncs the check box to the page at position. The flag
        // stops the resulting callback from changing selectedPics. When no change is needed, the
        // flag is cleared here, because no callback would fire to clear it.
        ignoreCheckChange = true;
        index = position;
        // In viewer mode selectedPics is null, so this branch is skipped and the box ends up
        // unchecked.
        if (null != selectedPics && isSelected(pictures.get(position))) {
            if (checkBox.isChecked()) {
                ignoreCheckChange = false;
            } else {
                checkBox.setChecked(true);
            }
        } else {
            if (!checkBox.isChecked()) {
                ignoreCheckChange = false;
            } else {
                checkBox.setChecked(false);
            }
        }

        countText.setText(index + 1 + "/" + pictures.size());
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private boolean isSelected(LocalPictureLoader.PictureInfo pic) {
        for (LocalPictureLoader.PictureInfo pictureInfo : selectedPics) {
            // Matches by path, so an entry with the same path counts as selected even if it is a
            // different object.
            if (pictureInfo.getPath().equals(pic.getPath())) {
                return true;
            }
        }
        return false;
    }

    private boolean deselect(LocalPictureLoader.PictureInfo pic) {
        for (LocalPictureLoader.PictureInfo pictureInfo : selectedPics) {
            if (pictureInfo.getPath().equals(pic.getPath())) {
                // Returns right after removing, so the list is not iterated again after it
                // changes; only the first path match is removed.
                selectedPics.remove(pictureInfo);
                return true;
            }
        }
        return false;
    }

    public class PictureAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (null == pictures) {
                return 0;
            }
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page gets a new zoom view added to the container, and that view is also the
            // page key compared in isViewFromObject.
            ZoomImageView zoomImageView = new ZoomImageView(ShowBigPictureActivity.this, selectable);
            zoomImageView.setPicture(AppComponents.getPictureManager().getPicture(
                    ShowBigPictureActivity.this, PictureManager.Type.kOrdinaryUri,
                    pictures.get(position).getPath()));

            container.addView(zoomImageView);

            return zoomImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    private void updateSendButton() {
        if (selectable) {
            // With maxCount 9 and two pictures chosen, the label reads the ok text followed by
            // (2/9). With no limit it reads (2), or the plain ok text when nothing is chosen.
            if (maxCount > 0) {
                sendButton.setText(getString(R.string.ok)
                        + "(" + selectedPics.size() + "/" + maxCount + ")");
            } else {
                if (selectedPics.isEmpty()) {
                    sendButton.setText(getString(R.string.ok));
                } else {
                    sendButton.setText(getString(R.string.ok) + "(" + selectedPics.size() + ")");
                }
            }
        }
    }

    private void finishWithResult(boolean send) {
        Intent intent = new Intent();
        // Every exit returns RESULT_OK with the current selection; send is true only when the send
        // button was pressed.
        intent.putExtra(kSelectedPics, selectedPics);
        intent.putExtra("send", send);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through finishWithResult, so the caller still receives the edited
        // selection.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
