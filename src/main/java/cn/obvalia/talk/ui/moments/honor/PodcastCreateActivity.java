/*
 * Creates a video podcast post with a title, a description and one local video. Picking a video
 * opens the local selector for a single item; on return a thumbnail is generated from the video,
 * saved to a temp image path and shown as the poster. Submitting validates input, uploads that
 * thumbnail as the cover, then uploads the video through the resumable uploader, and finally posts
 * title, text, video URL and cover URL through LiveApi.createLive. On success the new moment is
 * added to the moments manager, a kCreatePodcast event is posted and a success dialog closes the
 * screen. A Moment passed as the "podcast" extra pre-fills the text fields.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.d.upload.ResumableUploader;
import cn.cydevex.d.upload.UploadResult;
import cn.cydevex.net.upload.UploadTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.common.track.UpVideoUploader;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.moments.live.LiveApi;
import cn.obvalia.talk.ui.moments.model.Moment;
import cn.obvalia.talk.ui.utils.api.ImageUploader;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOption;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.picture.LocalPictureLoader.PictureInfo;
import cn.obvalia.talk.ui.utils.span.SpanUtils;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;

import com.alvevel.reading.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PodcastCreateActivity extends BaseActivity {
    /**
     * Video uploader from AppComponents; its upload call returns the UploadTask kept below.
     */
    UpVideoUploader podcastApi;
    /**
     * The running video upload, cancelled in onDestroy; null until the first upload starts.
     */
    UploadTask uploadTask;
    private View rootView;
    private EditText titleEdit;
    private EditText contentEdit;

    private ViewGroup videoContainer;
    private View playButton;
    private ImageView posterView;
    private View addVideoView;
    private View showVideoView;
    private View deleteView;

    /**
     * Optional Moment from the launch intent; when present its title and content fill the edit
     * fields, and its cover is shown when only videoUrl is set.
     */
    private Moment podcast;

    /**
     * The locally picked video, null until the selector returns or after delete; it takes
     * precedence over videoUrl for both the poster and the play button.
     */
    private PictureInfo pickedPicture;
    /**
     * Remote video address, set after a successful upload; hasVideo is true when either this or
     * pickedPicture is set.
     */
    private String videoUrl;
    /**
     * Cover address from the thumbnail upload; stays null if that upload fails, and createLive
     * then sends no cover.
     */
    private String coverUrl;
    /**
     * Temp image file the video thumbnail is written to and later uploaded from as the cover.
     */
    private String thumbPath;
    private int posterWidth = 0;
    private int posterHeight = 0;

    public static void launchVideo(Activity activity) {
        Router.getInstance().open(activity, "/im/moment/create/video");
    }

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, PodcastCreateActivity.class));
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();

        podcastApi = AppComponents.getVideoUploader();
        podcast = (Moment) intent.getSerializableExtra("podcast");
        thumbPath = AppComponents.getPathManager().getTempImagePath();
        // Poster keeps a 640x480 aspect ratio
        posterWidth = DisplayUtil.getScreenWidth(this) - DisplayUtil.dipToPx(40, this);
        // Height follows width at 640:480; a width of 960px gives 960*480/640 = 720px, with
        // integer division rounding down.
        posterHeight = posterWidth * 480 / 640;
        return true;
    }

    @Override
    protected void getViews() {
        rootView = findViewById(R.id.rootView);
        titleEdit = (EditText) findViewById(R.id.etTitle);
        contentEdit = (EditText) findViewById(R.id.etDescription);

        videoContainer = (ViewGroup) findViewById(R.id.vgVideoPodcast);
        addVideoView = findViewById(R.id.vgAddVideo);
        showVideoView = findViewById(R.id.vgShowVideo);
        playButton = findViewById(R.id.imvVideoPlay);
        posterView = (ImageView) findViewById(R.id.imvVideoPoster);
        deleteView = findViewById(R.id.imvDelete);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_podcast_create;
    }

    @Override
    protected void initViews() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(posterWidth, posterHeight);
        int margin = DisplayUtil.dipToPx(20, this);
        params.setMargins(margin, margin, margin, margin);
        posterView.setLayoutParams(params);
        // Background is applied to the window's root view, not only this layout's root.
        rootView.getRootView().setBackgroundColor(getResources().getColor(R.color.bg_content));

        if (podcast != null) {
            titleEdit.setText(podcast.getTitle());
            contentEdit.setText(podcast.getContent());
        }

        refreshVideoView();

        String firstHint = getString(R.string.my_news_title_input_prompt);
        String secondHint = getString(R.string.my_news_title_input_prompt2);

        String hint = firstHint + secondHint;

        // SpanUtils gets both parts' lengths and the 14sp size to style the combined hint.
        CharSequence spannableString = SpanUtils.applySize(firstHint.length(),
                secondHint.length(), hint, DisplayUtil.spToPx(14f, this));
        titleEdit.setHint(spannableString);
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    private void refreshVideoView() {
        // Switches between the add-video and show-video panels; the poster source depends on which
        // video field is set.
        if (hasVideo()) {
            showVideoView.setVisibility(View.VISIBLE);
            addVideoView.setVisibility(View.GONE);
            if (pickedPicture != null) {
                // A full-screen thumbnail is taken from the local file, saved to thumbPath so
                // uploadCover can send it, and shown directly.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(pickedPicture.getPath(),
                        MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                StreamFiles.saveBitmap(bitmap, new File(thumbPath));
                posterView.setImageBitmap(bitmap);
            } else if (videoUrl != null) {
                // This local shadows the coverUrl field, so the field is not changed here.
                String coverUrl = podcast.getCoverUrl();
                AppComponents.getImageLoader().loadImage(coverUrl, posterView);
            }
        } else {
            showVideoView.setVisibility(View.GONE);
            addVideoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void registerListeners() {
        addVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                PictureSelectOption option = new PictureSelectOption();
                // One item only, which lets onActivityResult read just the first entry.
                option.maxCount = 1;
                option.scene = PictureSelectOption.PickerScene.kDefault;
                option.showCameraEntry = false;
                option.showCameraEntry = false;
                // Request code 1001 is the one onActivityResult checks.
                SelectLocalPicturesActivity.launch(PodcastCreateActivity.this, option, 1001);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The local file is played when one is picked, otherwise the remote URL; with
                // neither, an error is logged.
                if (pickedPicture != null) {
                    VideoPlayActivity.openByRoute(PodcastCreateActivity.this, pickedPicture.getPath());
                } else if (videoUrl != null) {
                    VideoPlayActivity.openByRoute(PodcastCreateActivity.this, videoUrl);
                } else {
                    Logger.error("VideoPlayActivity.getVideoUrl");
                }
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Clearing both fields makes hasVideo false, so the panel returns to the add-video
                // state and submission is refused.
                pickedPicture = null;
                videoUrl = null;
                refreshVideoView();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (SDAlertDlg.handleBackPressed(this)) {
            return;
        }

        // Only text in either field triggers the discard prompt; a picked video alone does not.
        if (!TextUtils.isEmpty(contentEdit.getText()) || !TextUtils.isEmpty(titleEdit.getText())) {
            SDAlertDlg.showDlg(getString(R.string.prompt), getString(R.string.target_discard_tip),
                    PodcastCreateActivity.this, new SDAlertDlg.OnResultListener() {
                        @Override
                        public void onResult(boolean left) {
                            if (left) {
                                finish();
                            }
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops an in-flight video upload when the screen goes away.
        if (uploadTask != null) {
            uploadTask.cancel();
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Base handling runs first, before validation.
        super.onNavBarRightViewClick();
        if (!validateInput()) {
            return;
        }
        DisplayUtil.hideSoftKeyboard(this);

        // Starts the upload chain: cover, then video, then the post request.
        uploadCover();
    }

    private void onCreated(JSONObject obj) {
        // The response nests the moment under ent.info and its author as the first entry of
        // ext.users.
        Moment live = new Moment().parse(obj.optJSONObject("ent").optJSONObject("info"));
        live.setAuthor(new UserInfo().fromJson(obj.optJSONObject("ext").optJSONArray("users").optJSONObject(0)));
        // Unlike the picture-text screen, the new moment is also added to the local moments
        // manager.
        AppComponents.getMomentsManager().addMoment(live);

        // Not cancelable, so the button is the only way out and any result finishes the screen.
        SDAlertDlg.showDlg(getString(R.string.honor_create_success), this, new SDAlertDlg.OnResultListener() {
            @Override
            public void onResult(boolean left) {
                finish();
            }
        }).setCancelable(false);

        de.greenrobot.event.EventBus.getDefault().post(new EnumValue(PodcastEvent.kCreatePodcast));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the selector launched with 1001 is handled; a cancel
        // leaves the current video as is.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            ArrayList<PictureInfo> pics = (ArrayList<PictureInfo>) data.getSerializableExtra("pics");
            // The selection held at most one item, so the first entry is the picked video.
            pickedPicture = pics.get(0);
            refreshVideoView();
        }
    }

    private boolean validateInput() {
        // Checks run in the order title, content, video, and only the first failure is reported.
        if(TextUtils.isEmpty(titleEdit.getText())) {
            ToastUtil.show(R.string.please_add_subject);
            return false;
        }

        if(TextUtils.isEmpty(contentEdit.getText())) {
            ToastUtil.show(R.string.please_add_content);
            return false;
        }

        if (!hasVideo()) {
            ToastUtil.show(R.string.please_add_video);
            return false;
        }

        return true;
    }

    private void publish(JSONArray pictureArry, String videoUrl) {
        LoadingDialog.show(this);
        // coverUrl comes from the field set by uploadCover; audio is null with length 0, so no
        // audio is sent.
        LiveApi.createLive(this, titleEdit.getText().toString(), contentEdit.getText().toString(),
                null, 0, pictureArry, videoUrl, coverUrl, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                LoadingDialog.dismiss(PodcastCreateActivity.this);
                if (httpTask.result.success) {
                    onCreated(httpTask.result.data);
                } else {
                    ToastUtil.show(httpTask.result.getErrorMessage());
                }
            }
        });
    }

    private void uploadCover() {
        LoadingDialog.show(this);
        // Cover failure is not fatal: both callbacks dismiss the dialog and go on to uploadVideo,
        // leaving coverUrl unchanged.
        ImageUploader.uploadImage(null, new ImageItem(thumbPath, thumbPath), new ImageUploader.UploadCallback() {
            @Override
            public void onSuccess(ImageItem item) {
                LoadingDialog.dismiss(PodcastCreateActivity.this);
                PodcastCreateActivity.this.coverUrl = item.getUrl();

                uploadVideo();
            }

            @Override
            public void onFailure(String msg) {
                LoadingDialog.dismiss(PodcastCreateActivity.this);
                uploadVideo();
            }
        });
    }

    private boolean hasVideo() {
        return pickedPicture != null || videoUrl != null;
    }

    private void uploadVideo() {
        // With no local pick, the already-known videoUrl is posted directly without uploading.
        if (pickedPicture != null) {
            LoadingDialog.show(this);
            uploadTask = podcastApi.upload(pickedPicture.getPath(), pickedPicture.getMimeType(), new ResumableUploader.UploadListener() {
                @Override
                public void onSuccess(UploadResult result) {
                    videoUrl = result.getUrl();
                    publish(null, videoUrl);
                    LoadingDialog.dismiss(PodcastCreateActivity.this);
                }

                @Override
                public void onProgress(int uploaded, int total) {
                    // Byte counts are shown in whole megabytes by integer division: 5,242,880
                    // bytes gives 5, and anything under 1,048,576 gives 0.
                    int uploadedMB = uploaded / (1024 * 1024);
                    int totalMB = total / (1024 * 1024);
                    // The format string gets the total first, then the uploaded amount.
                    String hint = getString(R.string.file_upload_format, totalMB, uploadedMB);
                    // Runs on each progress report, re-showing the loading dialog with the new
                    // text.
                    LoadingDialog.show(PodcastCreateActivity.this, hint);
                }

                @Override
                public void onError(Exception e) {
                    LoadingDialog.dismiss(PodcastCreateActivity.this);
                    if (e instanceof ResumableUploader.SizeLimitException) {
                        // The limit is divided by 1024*1024 for the message, as with the progress
                        // figures.
                        ToastUtil.show(getString(R.string.file_too_large, ((ResumableUploader.SizeLimitException) e).limit() / (1024 * 1024)));
                    } else {
                        ToastUtil.show(e.getMessage());
                    }
                }
            });
        } else {
            publish(null, videoUrl);
        }
    }

    @Override
    public void onKeyboardStateChange(boolean changed, int kbHeight) {
        LinearLayout.LayoutParams pl = (LinearLayout.LayoutParams) contentEdit.getLayoutParams();
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (changed) {
            rl.addRule(RelativeLayout.BELOW, R.id.vgTitle);
            pl.height = DisplayUtil.dipToPx(110, this);
        } else {
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pl.height = DisplayUtil.dipToPx(250, this);
        }

        contentEdit.setLayoutParams(pl);
        videoContainer.setLayoutParams(rl);
    }

}
