/*
 * Builds a text-and-picture moment: the user types text and picks pictures into a four-column
 * grid, and the nav bar's right button uploads the pictures, then posts the text with the returned
 * picture array through LiveApi.createLive. Picture picks arrive as EnumValue events and are
 * accepted only while this instance owns the shared selection tag. A successful post hands the
 * pictures to ImageUploader.deleteImages, shows a success dialog that closes the screen, and posts
 * a kCreatePodcast event. Back asks for confirmation when text was touched or pictures differ from
 * the starting state.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.cydevex.EnumValue;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.moments.live.LiveApi;
import cn.obvalia.talk.ui.moments.model.Moment;
import cn.obvalia.talk.ui.utils.api.ImageUploader;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.obvalia.talk.ui.utils.picture.InnerPhotoAdapter;

import com.alvevel.reading.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentCreateActivity extends BaseActivity {
    private EditText contentEdit;
    private GridView photoGrid;
    private InnerPhotoAdapter pictureAdapter;
    /**
     * Set by the text watcher on any change, including deleting back to empty, and never reset, so
     * once true the back button always asks before leaving.
     */
    private boolean edited = false;
    /**
     * Adapter count taken in initViews, the baseline that hasPendingPictures compares against to
     * spot added or removed pictures.
     */
    private int initialPictureCount = 0;

    private long tagTime;

    public static void launchPictureText(Activity activity) {
        // Opens through the router path rather than an explicit intent, unlike launch below.
        Router.getInstance().open(activity, "/im/moment/create/picture_text");
    }

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, MomentCreateActivity.class));
    }

    @Override
    protected boolean initData() {
        // Tags picture selection events so that only this screen consumes them
        tagTime = System.currentTimeMillis();
        // sLongSelectPictureTag is shared, not per instance; writing it here and again in onResume
        // means the most recently shown screen owns the next picture selection.
        sLongSelectPictureTag = tagTime;
        pictureAdapter = new InnerPhotoAdapter(this, null, 9);
        return true;
    }

    @Override
    protected void getViews() {
        contentEdit = (EditText) findViewById(R.id.etContent);
        photoGrid = (GridView) findViewById(R.id.gvPhotos);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_create_moment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reclaims the tag on return, in case another instance overwrote it while this one was in
        // the background.
        sLongSelectPictureTag = tagTime;
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        // Both checks are needed: the type filters out other events and the tag comparison drops
        // selections meant for a different screen instance.
        if (event.getType() == ImageSelectSource.kInnerPhotoSelected && tagTime == sLongSelectPictureTag) {
            ArrayList paths = (ArrayList) event.getValue();
            // The event value is a raw list of local paths, turned into image items and added to
            // the adapter's photos.
            pictureAdapter.addPhotos(ImageUploader.buildImageItems(paths));
        }
    }

    @Override
    protected void initViews() {
        photoGrid.setNumColumns(4);
        int spacing = DisplayUtil.dipToPx(2, this);
        photoGrid.setHorizontalSpacing(spacing);
        photoGrid.setVerticalSpacing(spacing);
        photoGrid.setAdapter(pictureAdapter);

        // Read after the adapter is attached, before any picture can be added.
        initialPictureCount = pictureAdapter.getCount();
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Posting needs both: empty text or an empty picture list shows the same hint and nothing
        // is sent.
        if (TextUtils.isEmpty(contentEdit.getText()) || pictureAdapter.getPhotos().isEmpty()) {
            ToastUtil.show(R.string.moments_create_hint);
        } else {
            DisplayUtil.hideSoftKeyboard(this);
            submitWithPictures();
        }
    }

    @Override
    public void onKeyboardStateChange(boolean changed, int kbHeight) {
        // When changed is true the picture block is laid out below vgContent and the text box
        // shrinks to 130dp; otherwise the block sits at the parent bottom and the text box grows
        // to 350dp.
        LinearLayout.LayoutParams pl = (LinearLayout.LayoutParams) contentEdit.getLayoutParams();
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (changed) {
            rl.addRule(RelativeLayout.BELOW, R.id.vgContent);
            pl.height = DisplayUtil.dipToPx(130, this);
        } else {
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pl.height = DisplayUtil.dipToPx(350, this);
        }

        contentEdit.setLayoutParams(pl);
        findViewById(R.id.vgPhotos).setLayoutParams(rl);
    }

    @Override
    protected void registerListeners() {
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                edited = true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // SDAlertDlg gets the first chance to consume the press; when it returns true nothing else
        // happens.
        if (SDAlertDlg.handleBackPressed(this)) {
            return;
        }

        if (edited || hasPendingPictures()) {
            SDAlertDlg.showDlg(getString(R.string.prompt),
                    getString(R.string.target_discard_tip), MomentCreateActivity.this,
                    new SDAlertDlg.OnResultListener() {
                        @Override
                        public void onResult(boolean left) {
                            // Only the left button discards and finishes; the other choice keeps
                            // the draft open.
                            if (left) {
                                finish();
                            }
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    // True when a local picture is not uploaded yet or the picture count changed
    private boolean hasPendingPictures() {
        // Any local picture still lacking an upload counts as pending even when the count matches
        // the baseline.
        for (ImageItem item : pictureAdapter.getPhotos()) {
            if (item.isLocal() && !item.isUploaded()) {
                return true;
            }
        }

        return initialPictureCount != pictureAdapter.getCount();
    }

    private void submitWithPictures() {
        LoadingDialog.show(this);
        // All adapter photos go to the uploader, which reports one JSONArray; that array becomes
        // the pictures field of the post.
        ImageUploader.uploadImages(this, pictureAdapter.getPhotos(), null, false,
                new ImageUploader.ListCallback() {
                    @Override
                    public void onResult(JSONArray jsonArray) {
                        publish(jsonArray);
                    }
                });
    }

    private void publish(JSONArray picture) {
        // Dismissed when the request finishes, on success and on failure alike.
        LoadingDialog.show(this);
        LiveApi.createLive(this, null, contentEdit.getText().toString(), null, 0, picture,
                null, null, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        LoadingDialog.dismiss(MomentCreateActivity.this);
                        if (httpTask.result.success) {
                            onCreated(httpTask.result.data);
                        } else {
                            ToastUtil.show(httpTask.result.getErrorMessage());
                        }
                    }
                });
    }

    private void onCreated(JSONObject obj) {
        if (pictureAdapter != null) {
            // The adapter's photos are handed to ImageUploader.deleteImages once the server has
            // accepted the post.
            ImageUploader.deleteImages(pictureAdapter.getPhotos());
        }
        // The response nests the moment under ent.info and its author as the first entry of
        // ext.users.
        Moment live = new Moment().parse(obj.optJSONObject("ent").optJSONObject("info"));
        live.setAuthor(new UserInfo().fromJson(obj.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));

        // The dialog cannot be cancelled, so its button is the only way out, and any result
        // finishes the screen.
        SDAlertDlg.showDlg(getString(R.string.honor_create_success), this,
                new SDAlertDlg.OnResultListener() {
                    @Override
                    public void onResult(boolean left) {
                        finish();
                    }
                }).setCancelable(false);

        // Tells event subscribers a post was created; the event carries only its type.
        de.greenrobot.event.EventBus.getDefault().post(new EnumValue(PodcastEvent.kCreatePodcast));
    }

}
