/*
 * Shows one podcast moment with its comment thread under a header, and lets the viewer comment,
 * reply, share and delete. A caller either hands over a loaded Moment through a static slot or
 * passes an id, in which case initData fetches the detail from LiveApi. Either way a ReplyList
 * keyed by the id feeds the comment list and calls back onDataChanged, which also reloads the
 * detail quietly. Each successful change (comment added or deleted, share recorded, detail
 * reloaded) rebinds the header and posts a kUpdatePodcastList event on EventBus so other screens
 * can patch their lists. What the nav bar's right button does depends on whether the viewer is the
 * author and whether the moment is published.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.audio.AudioUploader;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.moments.live.LiveApi;
import cn.obvalia.talk.ui.moments.model.Moment;
import cn.obvalia.talk.ui.moments.model.ReplyList;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.CommentApi;
import cn.obvalia.talk.ui.utils.api.ImageUploader;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOption;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.widget.comment.CommentListAdapter;
import cn.obvalia.talk.ui.widget.comment.CommentView;

import com.alvevel.reading.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PodcastDetailActivity extends BaseActivity
        implements DataSource.DataObserver, CommentView.CommentViewListener {
    /**
     * Carries a Moment from start() to the next initData() without putting it in the intent. Being
     * static, a second start() before the first screen reads it overwrites it; initData clears it
     * after taking it.
     */
    private static Moment pendingPodcast;

    protected CommentView commentView;
    protected QueryListView commentList;

    private TextView promptView;
    private PodcastDetailHeader podcastHeader;
    private ReplyList commentPresenter;

    private Moment podcast;
    private String userDesc;
    private long podcastId;
    private ShareBuilder shareObject;
    /**
     * Read from the "to_commit" extra; when true, the first onDataChanged opens the comment
     * keyboard once and then clears it.
     */
    private boolean toCommit = false;
    /**
     * Set when a comment has just been added, so the next onDataChanged moves the list to position
     * 2 once and clears the flag.
     */
    private boolean needScrollToTop = false;
    /**
     * Copied into the shared sLongSelectPictureTag so that only the instance that last claimed the
     * tag reacts to a photo-picked event.
     */
    private long pageCreateTime;
    private final Handler mainHandler = new Handler();

    /**
     * Opens the screen with an already loaded moment. No "podcast_id" extra is set, so initData
     * takes the moment from the static slot. With toCommit true, the comment keyboard opens on the
     * first data change. A router history entry is added only when moment is non-null.
     */
    public static void start(Context context, Moment moment, boolean toCommit) {
        Intent intent = new Intent(context, PodcastDetailActivity.class);
        pendingPodcast = moment;
        intent.putExtra("to_commit", toCommit);
        // NEW_TASK lets a non-Activity context start the screen; SINGLE_TOP reuses an instance
        // that is already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (moment != null) {
            Router.getInstance().addHistory(new Pair<>(
                    PodcastDetailActivity.class.getName(),
                    String.format("/im/momont/detail/%d", moment.getId())));
        }
        context.startActivity(intent);
    }

    public static void start(Context context, Moment moment) {
        start(context, moment, false);
    }

    /**
     * Opens the screen by id alone; initData then fetches the detail behind a loading dialog. An
     * id of 0 is read as no id at all.
     */
    public static void start(Context context, long podcastId) {
        Intent intent = new Intent(context, PodcastDetailActivity.class);
        intent.putExtra("podcast_id", podcastId);

        Router.getInstance().addHistory(new Pair<>(
                PodcastDetailActivity.class.getName(),
                String.format("/im/momont/detail/%d", podcastId)));

        context.startActivity(intent);
    }

    /**
     * Returns false when there is neither a pending moment nor a nonzero id. An id in the intent
     * wins over the static slot, which is then left as it is. Example: start(ctx, 42L) gives
     * podcastId 42 and runs loadPodcast(true), and podcast stays null until the response arrives,
     * so every later step must cope with a null moment.
     */
    @Override
    protected boolean initData() {
        pageCreateTime = System.currentTimeMillis();
        sLongSelectPictureTag = pageCreateTime;
        podcastId = getIntent().getLongExtra("podcast_id", 0);
        toCommit = getIntent().getBooleanExtra("to_commit", false);
        if (pendingPodcast == null && podcastId == 0) {
            return false;
        }

        if (podcastId != 0) {
            loadPodcast(true);
        } else {
            podcast = pendingPodcast;
            pendingPodcast = null;
            podcastId = podcast.getId();
        }
        // Built after both branches, so the comment list and the add/delete calls all use the same
        // final id.
        commentPresenter = new ReplyList(podcastId);
        commentPresenter.addDataObserver(this);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_podcast_detail;
    }

    @Override
    protected void getViews() {
        commentList = (QueryListView) findViewById(R.id.qlComments);
        commentView = (CommentView) findViewById(R.id.cvComment);
        promptView = (TextView) findViewById(R.id.tvPrompt);
    }

    /**
     * When the screen was opened by id, the header is first bound with a null moment and bound
     * again once loadPodcast succeeds. The header view is added before the adapter is bound, so it
     * sits above the comment rows.
     */
    @Override
    protected void initViews() {
        commentView.setActionsVisible(false);
        commentView.resetInput();
        commentView.setAddPhotoButtonImageDrawable(
                getResources().getDrawable(R.drawable.selector_add_photo));
        promptView.setVisibility(View.GONE);
        promptView.setText(getString(R.string.podcast_not_exists));
        podcastHeader = new PodcastDetailHeader(this);
        podcastHeader.bind(podcast, userDesc);

        commentList.disablePullFromStart();
        ((ListView) commentList.getRefreshableView()).addHeaderView(podcastHeader.getView());
        CommentListAdapter adapter = new CommentListAdapter(this, commentPresenter);
        commentList.bind(commentPresenter, adapter);
        // Fires onDataChanged on this activity, which starts the quiet detail reload and handles
        // the toCommit flag.
        commentPresenter.notifyObservers();
    }

    @Override
    protected void registerListeners() {
        commentView.setCommentViewListener(this);
        ((ListView) commentList.getRefreshableView())
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @AutoClick
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ClickTracker.reportItemClick(parent, view, position);
                        // the first two rows are headers, comments start after them
                        if (position < 2) {
                            return;
                        }

                        // Tapping a comment makes it the reply target of the input box; position -
                        // 2 maps list rows to presenter items.
                        commentView
                                .setCurrentComment((PodcastComment) commentPresenter
                                        .getItem(position - 2));
                    }
                });

        ((ListView) commentList.getRefreshableView())
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    // Only the comment's author or the moment's owner gets the delete sheet.
                    // Anyone else's long press is still consumed by returning true. Header rows,
                    // or a press before the moment has loaded, return false.
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (podcast == null) {
                            return false;
                        }
                        if (position < 2) {
                            return false;
                        }

                        final PodcastComment comment = (PodcastComment) commentPresenter
                                .getItem(position - 2);

                        if (comment.getUid() == AppComponents.getAccountManager()
                                .getUserId() || podcast.getUid() == AppComponents
                                .getAccountManager().getUserId()) {
                            ArrayList<XCEditSheet.Item> items = new ArrayList<>();
                            items.add(new XCEditSheet.Item(1, getString(R.string.delete)));
                            XCEditSheet.show(PodcastDetailActivity.this, null, items, new XCEditSheet.OnEditItemSelectedListener() {
                                @Override
                                public void onEditItemSelected(int value) {
                                    if (1 == value) {
                                        // On success the comment is removed locally, the reply
                                        // count goes down by one, the header is rebound and the
                                        // change is broadcast. On failure only a toast appears and
                                        // the list is left unchanged.
                                        CommentApi.deleteLiveReply(getPodcastId(),
                                                comment.getSourceId(),
                                                new CommentApi.CommentActionCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        commentPresenter.removeReply(comment);
                                                        podcast.decreaseReplyCount();
                                                        podcastHeader
                                                                .bind(podcast, userDesc);
                                                        notifyPodcastUpdated();
                                                    }

                                                    @Override
                                                    public void onFailure(String error) {
                                                        ToastUtil.showError(error);
                                                    }
                                                });
                                    }
                                }
                            });
                        }
                        return true;
                    }
                });

        podcastHeader.setActionListener(new PodcastDetailHeader.HeaderActionListener() {
            @Override
            public void onReplyClicked() {
                commentView.showInputKeyboard(PodcastDetailActivity.this);
            }

            @Override
            public void onShareClicked() {
                share();
            }
        });
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    /**
     * A non-author can only share, and only a published moment. The author gets the share/delete
     * sheet when the moment is published, or goes straight to the delete confirmation otherwise.
     * Nothing happens until the moment has loaded.
     */
    @Override
    protected void onNavBarRightViewClick() {
        if (this.podcast == null) {
            return;
        }

        if (podcast.getAuthor().getId() != AppComponents.getAccountManager().getUserId()) {
            if (podcast.isPublished()) {
                share();
            }
        } else {
            if (podcast.isPublished()) {
                showMoreActions();
            } else {
                confirmDelete();
            }
        }
    }

    /**
     * The ShareBuilder is created once per screen, with its type taken from the moment: video
     * stays video, audio becomes music, and every other type becomes a web page. Its content is
     * refilled on each call, so the latest moment data is shared.
     */
    private void share() {
        if (shareObject == null) {
            if (podcast.getType() == Moment.MomentType.kVideo) {
                shareObject = new ShareBuilder(this, ShareBuilder.ShareType.kVideo);
            } else if (podcast.getType() == Moment.MomentType.kAudio) {
                shareObject = new ShareBuilder(this, ShareBuilder.ShareType.kMusic);
            } else {
                shareObject = new ShareBuilder(this, ShareBuilder.ShareType.kWebPage);
            }
        }

        cn.obvalia.talk.ui.utils.share.ShareHelper.sharePodcast(shareObject, getString(R.string.my_news_share), podcast);
        shareObject.setCallback(new ShareHelper.ShareListener() {
            @Override
            public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {
                // Each return from the share sheet is reported to the server. Only when that
                // report succeeds are the local share count and header updated.
                LiveApi.setLiveShareInfo(podcastId, new LiveApi.ShareCallback() {
                    @Override
                    public void onSuccess() {
                        podcast.increaseShareCount();
                        // Posts the same update event as notifyPodcastUpdated, so list screens
                        // pick up the new share count.
                        EnumValue event = new EnumValue(PodcastEvent.kUpdatePodcastList);
                        event.setValue(podcast);
                        de.greenrobot.event.EventBus.getDefault().post(event);
                        podcastHeader.bind(podcast, userDesc);
                    }

                    @Override
                    public void onError(String error) {
                        ToastUtil.show(error);
                    }
                });
            }

            @Override
            public void onShareClick(ShareConfig.SharePlatform platform) {
            }
        });
    }

    /**
     * Asks for confirmation, then deletes on the server behind a loading dialog. On success it
     * drops the moment from the shared moments manager, posts kDeletePodcast with the id so other
     * screens showing it can finish, and closes this screen. On failure the screen stays open and
     * shows the error.
     */
    private void confirmDelete() {
        SDAlertDlg.show(getString(R.string.prompt),
                getString(R.string.my_news_update_action_delete_prompt),
                this, new SDAlertDlg.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirm) {
                        if (confirm) {
                            LoadingDialog.show(PodcastDetailActivity.this);
                            LiveApi.deleteLive(PodcastDetailActivity.this, podcastId, new HttpTask.OnTaskFinishListener() {
                                @Override
                                public void onTaskFinish(HttpTask httpTask) {
                                    LoadingDialog.dismiss(PodcastDetailActivity.this);
                                    if (httpTask.result.success) {
                                        AppComponents.getMomentsManager().removeMoment(podcast);
                                        EnumValue event = new EnumValue(PodcastEvent.kDeletePodcast);
                                        event.setValue(podcastId);
                                        de.greenrobot.event.EventBus.getDefault().post(event);
                                        finish();
                                    } else {
                                        ToastUtil.showError(httpTask.result.getErrorMessage());
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The chosen action is found by comparing the selected label with these strings, so the two
     * labels must be different.
     */
    private void showMoreActions() {
        final ArrayList<String> items = new ArrayList<>();
        final String shareText = getString(R.string.share_common);
        items.add(shareText);

        final String deleteText = getString(R.string.delete);
        items.add(deleteText);

        XCActionSheet.show(this, items, new XCActionSheet.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final String value) {
                if (value.equals(shareText)) {
                    share();
                } else if (value.equals(deleteText)) {
                    confirmDelete();
                }
            }
        });
    }

    /**
     * Reads data.ent.info into the moment. On the first load it also builds the author from
     * ext.users[0]; later loads parse into the existing object and keep its author. ext.isfollowed
     * sets the follow state, and ext.userdesc.desc sets the author description, which keeps its
     * old value when userdesc is absent.
     */
    private void loadPodcast(boolean showLoading) {
        if (showLoading) {
            LoadingDialog.show(PodcastDetailActivity.this);
        }
        LiveApi.getLiveDetail(PodcastDetailActivity.this, podcastId, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (showLoading) {
                    LoadingDialog.dismiss(PodcastDetailActivity.this);
                }
                if (httpTask.result.success) {
                    if (podcast == null) {
                        podcast = new Moment();
                        podcast.parse(httpTask.result.data.optJSONObject("ent")
                                .optJSONObject("info"));

                        podcast.setAuthor(new UserInfo().fromJson(httpTask.result.data.optJSONObject("ext")
                                .optJSONArray("users").optJSONObject(0)));
                    } else {
                        podcast.parse(httpTask.result.data.optJSONObject("ent")
                                .optJSONObject("info"));
                    }

                    podcast.setFollowed(httpTask.result.data.optJSONObject("ext")
                            .optBoolean("isfollowed"));

                    JSONObject userDescJson = httpTask.result.data.optJSONObject("ext")
                            .optJSONObject("userdesc");
                    if (userDescJson != null) {
                        userDesc = userDescJson.optString("desc");
                    }
                    podcastHeader.bind(podcast, userDesc);

                    // Nav icon choice: published and own gives the more button, published and
                    // someone else's gives share, unpublished and own gives delete, and
                    // unpublished and someone else's leaves the icon as it was.
                    if (podcast.isPublished()) {
                        if (podcast.getUid() == AppComponents.getAccountManager().getUserId()) {
                            mNavBar.setRightImageResource(R.drawable.btn_navbar_more);
                        } else {
                            mNavBar.setRightImageResource(R.drawable.icon_share_right);
                        }
                    } else {
                        if (podcast.getUid() == AppComponents.getAccountManager().getUserId()) {
                            mNavBar.setRightImageResource(R.drawable.icon_delete);
                        }
                    }
                    notifyPodcastUpdated();
                } else {
                    // Error code 2 clears the nav icon and shows the server message in the prompt
                    // view in place of the page. Any other error only shows a toast.
                    if (httpTask.result.errorCode == 2) {
                        mNavBar.setRightImageResource(0);
                        promptView.setVisibility(View.VISIBLE);
                        promptView.setText(httpTask.result.getErrorMessage());
                    } else {
                        ToastUtil.showError(httpTask.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * The id used by every comment add and delete call on this screen.
     */
    protected long getPodcastId() {
        return podcastId;
    }


    protected void trackCommentSuccess(String type) {
        //        Moments_Page	评论成功
        ShareReport.reportEvent(this, "Moments_Page",
                "评论成功");
    }

    /**
     * Without images the comment is submitted at once. With images, they are uploaded first and
     * the returned JSON array goes into addLiveReply. Each ImageItem gets the same local path for
     * both paths.
     */
    protected void sendComment(PodcastComment sourceComment,
                               String audioPath, int audioLength,
                               String content, ArrayList<String> imagePaths,
                               final CommentApi.CommentAddCallback callback) {
        // A null or empty path list skips the upload, and the reply goes out with null images.
        if (imagePaths == null || imagePaths.size() <= 0) {
            CommentApi.addLiveReply(getPodcastId(),
                    sourceComment, audioPath, audioLength, content,
                    null, callback);
        } else {
            ArrayList<ImageItem> items = new ArrayList<>();
            for (String item : imagePaths) {
                items.add(new ImageItem(item, item, true));
            }
            ImageUploader.uploadImages(this, items, this, false, new ImageUploader.ListCallback() {
                @Override
                public void onResult(JSONArray images) {
                    CommentApi.addLiveReply(getPodcastId(),
                            sourceComment, audioPath, audioLength, content,
                            images, callback);
                }
            });
        }
    }

    /**
     * Does nothing before the moment has loaded, so no event carries a null moment.
     */
    private void notifyPodcastUpdated() {
        if (this.podcast == null) {
            return;
        }
        EnumValue event = new EnumValue(PodcastEvent.kUpdatePodcastList);
        event.setValue(this.podcast);
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    /**
     * Runs on every change to the comment list. The scroll is posted to the main handler so it
     * runs after the current work, once the list has taken in its new rows. Every change also
     * starts a quiet reload of the detail, so each page of comments refreshes the counts as well.
     */
    @Override
    public void onDataChanged() {
        if (needScrollToTop) {
            needScrollToTop = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ListView) commentList.getRefreshableView()).setSelection(2);
                }
            });
        }

        loadPodcast(false);
        if (toCommit) {
            toCommit = false;
            commentView.showInputKeyboard(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the shared picture tag back, because a screen created later may have overwritten
        // it. Back in front, this instance again accepts photo-picked events.
        sLongSelectPictureTag = pageCreateTime;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentPresenter != null) {
            commentPresenter.removeDataObserver(this);
        }
    }

    /**
     * A delete event finishes this screen only when its id matches, which includes the event this
     * screen posts after deleting. A photo-picked event is used only when the shared tag still
     * belongs to this instance; it sets the picked image on the input and opens the keyboard.
     */
    @Override
    public void onEventMainThread(EnumValue e) {
        super.onEventMainThread(e);
        if (e.getType() == PodcastEvent.kDeletePodcast) {
            long deletePodcastId = (long) e.getValue();
            if (deletePodcastId == podcastId) {
                finish();
            }
        } else if (ImageSelectSource.kInnerPhotoSelected == e.getType() &&
                sLongSelectPictureTag == pageCreateTime) {
            ArrayList<String> photos = (ArrayList<String>) e.getValue();
            commentView.setImage(photos);
            commentView.showInputKeyboard(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 returns an updated moment in the "live" extra, which replaces the
        // shown one. The header is rebound, but no update event is posted.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            podcast = (Moment) data.getSerializableExtra("live");
            podcastHeader.bind(podcast, this.userDesc);
        }
    }

    @Override
    public void onKeyboardStateChange(boolean visible, int maxCommentViewHeight) {
        if (!visible) {
            commentView.clearIfEmpty();
        }
    }

    /**
     * Hides the keyboard and keeps a loading dialog up until the callback. Success is recorded as
     * text whenever there is text, otherwise as photo when images were sent, otherwise as audio.
     * Example: text sent with one photo counts as text.
     */
    @Override
    public void onCommentSubmit(PodcastComment replyTo, String audioPath,
                                int audioLength, String text,
                                final ArrayList<String> imagePaths) {
        DisplayUtil.hideKeyboard(this);
        LoadingDialog.show(this);
        sendComment(replyTo,
                audioPath, audioLength, text,
                imagePaths,
                new CommentApi.CommentAddCallback() {
                    @Override
                    public void onSuccess(PodcastComment comment) {
                        LoadingDialog.dismiss(PodcastDetailActivity.this);
                        // Set before the reply is added, so the next onDataChanged moves the list
                        // to position 2.
                        needScrollToTop = true;
                        commentPresenter.addReply(comment);
                        podcast.increaseReplyCount();
                        podcastHeader.bind(podcast, userDesc);
                        notifyPodcastUpdated();
                        commentView.clearAll();
                        if (!TextUtils.isEmpty(text)) {
                            trackCommentSuccess("text");
                        } else if (imagePaths != null && !imagePaths.isEmpty()) {
                            trackCommentSuccess("photo");
                        } else {
                            trackCommentSuccess("audio");
                        }
                        EnumValue event = new EnumValue(PodcastEvent.kUpdatePodcastList);
                        event.setValue(podcast);
                        de.greenrobot.event.EventBus.getDefault().post(event);
                    }

                    @Override
                    public void onFailure(String error) {
                        LoadingDialog.dismiss(PodcastDetailActivity.this);
                        ToastUtil.showError(error);
                    }
                });
    }

    /**
     * The picker allows one photo and no camera. The selection comes back through the
     * kInnerPhotoSelected branch of onEventMainThread; onActivityResult has no branch for request
     * 1001.
     */
    @Override
    public void onAddPhotoClicked() {
        DisplayUtil.hideKeyboard(this);
        PictureSelectOption option = new PictureSelectOption();
        option.maxCount = 1;
        option.showCameraEntry = false;
        option.scene = PictureSelectOption.PickerScene.kInnerPhoto;
        SelectLocalPicturesActivity.launch(this, option, 1001);
    }

    @Override
    public void onRecordSaved(String voicePath) {
        // The recording is uploaded first, and only the returned URL is given to the comment view
        // for submission. On failure a toast is shown and nothing is submitted.
        AudioUploader.uploadLiveAudio(voicePath, new AudioUploader.AudioUploadListener() {
            @Override
            public void onAudioUploadSuccess(String url) {
                commentView.submitVoice(url);
            }

            @Override
            public void onAudioUploadFailed(String error) {
                ToastUtil.showError(error);
            }
        });
    }

}
