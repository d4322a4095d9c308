/*
 * Builds and drives the header view of a moment or podcast detail page. The constructor inflates
 * the root layout, finds the common views and routes their clicks to `onClick`. `bind` then fills
 * author, follow, share, flag, reply and like state, and lazily inflates one type-specific
 * ViewStub for audio, video or picture/text content. The `moment` field set by `bind` is shared by
 * all handlers. Like and follow requests update it in their callbacks and post
 * `kUpdatePodcastList` on the EventBus so list screens can resync. Reply and share taps are
 * delegated to an optional `HeaderActionListener`.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.list.GridViewInScrollView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.CountryInfo;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.moments.live.LiveApi;
import cn.obvalia.talk.ui.moments.model.LikeList;
import cn.obvalia.talk.ui.moments.model.Moment;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.TimeFormatter;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.utils.picture.PhotoGridAdapter;
import cn.obvalia.talk.ui.widget.CopyableTextView;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;
import cn.obvalia.talk.ui.widget.voice.VoiceAction;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceControlView;
import cn.obvalia.talk.ui.widget.voice.VoiceNotifier;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.voice.VoiceTarget;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.CornerImageView;

public class PodcastDetailHeader implements View.OnClickListener {
    private final Context context;
    private final View rootView;
    /**
     * This is a `LikeList` data source despite its name, created once on the first `bind` with
     * that moment's id and refreshed on later binds.
     */
    private LikeList likersAdapter;
    private GridView likersGrid;

    private View likersLayout;
    private TextView likeCountView;
    private TextView createTimeView;
    private PictureView avatarView;
    private TextView likerCountView;
    private GridViewInScrollView photosGrid;
    private TextView nameView;
    private TextView commentCountView;
    private CopyableTextView contentView;
    private View commentDivider;
    private Moment moment;
    private CornerImageView posterView;

    private TextView videoLengthView;
    private TextView listenCountView;
    private TextView detailView;
    private TextView followView;
    private TextView replyCountView;
    private TextView titleView;
    private VoiceControlView voiceControl;

    private TextView shareView;

    /**
     * Blocks a second like request while one is outstanding, and is cleared in both the success
     * and error callbacks.
     */
    private boolean likeInProgress = false;

    private final FollowManager followManager;

    /**
     * Lets the hosting screen handle reply and share taps, which this header does not act on
     * itself.
     */
    public interface HeaderActionListener {
        void onReplyClicked();
        void onShareClicked();
    }

    /**
     * Bumps the moment's local play count, reports a play for its id through `LiveApi`, and
     * rebinds so the new count is displayed. It is called when video or audio playback starts.
     */
    private void stopPlayback() {
        moment.increasePlayCount();
        if (moment != null) {
            LiveApi.playLive(moment.getId(), null);
        }
        bind(moment, null);
    }

    private HeaderActionListener actionListener;
    private ImageView flagView;

    /**
     * Constructing this object inflates the header and wires its listeners, so `getView` can be
     * added to a list before any `bind`.
     */
    public PodcastDetailHeader(Context context) {
        this.context = context;

        rootView = LayoutInflater.from(context).inflate(R.layout.view_header_podcast_detail
                , null);
        // The header object is stored as the root view's tag, so code holding only the view can
        // retrieve it.
        rootView.setTag(this);

        followManager = AppComponents.getFollowManager();

        initViews();
        bindClickListeners();
    }

    /**
     * Only views present in the base layout are looked up here. Content, title, photo, video and
     * audio views live in ViewStubs and are found later by the init methods.
     */
    private void initViews() {
        avatarView = rootView.findViewById(R.id.pvAvatar);
        nameView = rootView.findViewById(R.id.tvName);
        createTimeView = rootView.findViewById(R.id.tvCreateTime);
        likeCountView = rootView.findViewById(R.id.tvLikeCount);
        followView = rootView.findViewById(R.id.tvFollow);
        commentCountView = rootView.findViewById(R.id.tvCommentCount);
        replyCountView = rootView.findViewById(R.id.tvReplyCount);
        likerCountView = rootView.findViewById(R.id.tvLikerCount);
        detailView = rootView.findViewById(R.id.tvDetail);
        likersGrid = rootView.findViewById(R.id.gvLikers);
        commentDivider = rootView.findViewById(R.id.commentDivider);
        likersLayout = rootView.findViewById(R.id.vgLikers);
        flagView = rootView.findViewById(R.id.imvFlag);
        shareView = rootView.findViewById(R.id.tvShare);
    }

    private void bindClickListeners() {
        nameView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        followView.setOnClickListener(this);
        likeCountView.setOnClickListener(this);
        detailView.setOnClickListener(this);
        replyCountView.setOnClickListener(this);
        shareView.setOnClickListener(this);
    }


    @AutoClick
    @Override
    public void onClick(View view) {
        ClickTracker.reportClick(view);
        int i = view.getId();
        if (i == R.id.tvReplyCount) {
            if (null != actionListener) {
                actionListener.onReplyClicked();
            }
            ShareReport.reportEvent(context, "Moments_Page", "评论点击");
        } else if (i == R.id.tvName || i == R.id.pvAvatar) {
            // Both the name and the avatar open the author's profile, provided a moment with an
            // author is bound.
            if (moment == null || moment.getAuthor() == null) {
                return;
            }

            UserDetailNavigator.openUserDetail(context, moment.getAuthor());

        } else if (i == R.id.tvDetail) {
            if (moment != null) {
                // Opens the full likers list, passing the current like count along with the moment
                // id.
                PodcastLikersActivity.start(context, moment.getId(), moment.getLikeCount());
            }

        } else if (i == R.id.tvLikeCount) {
            if (likeInProgress) {
                return;
            }

            if (moment == null) {
                return;
            }
            likeInProgress = true;
            ShareReport.reportEvent(context, "Moments_Page", "点赞点击");
            // Requests the opposite of the current liked state. In the callback the
            // server-reported `isLiked` decides whether the local count goes up or down, for
            // example from liked with 3 likes to unliked with 2.
            LiveApi.likeLive(moment.getId(), !moment.isLiked(), new LiveApi.LikeCallback() {
                @Override
                public void onLiked(boolean isLiked) {
                    likeInProgress = false;
                    moment.setLiked(isLiked);
                    if (isLiked) {
                        moment.increaseLikeCount();
                    } else {
                        moment.decreaseLikeCount();
                    }

                    updateLikeViews();
                    // The likers grid is reloaded so the current user's avatar appears or
                    // disappears.
                    likersAdapter.refresh();

                    EnumValue event = new EnumValue(PodcastEvent.kUpdatePodcastList);
                    event.setValue(moment);
                    // Other screens holding this moment receive the updated object through this
                    // event.
                    de.greenrobot.event.EventBus.getDefault().post(event);
                }

                @Override
                public void onError(String message) {
                    likeInProgress = false;
                    ToastUtil.showMessage(message);
                }
            });

        } else if (i == R.id.tvFollow) {
            ShareReport.reportEvent(context, "Moments_Page", "+关注点击");
            if (moment == null || moment.getAuthor() == null) {
                return;
            }

            // The follow state is read from `followManager` before the request, and this captured
            // value, not the callback's `isFollowed`, decides how the local set, the moment and
            // the toast change.
            final boolean wasFollowed = followManager.isFollowed(moment.getAuthor().getId());
            followManager.requestFollowChange(!wasFollowed, moment.getAuthor().getId(), new FollowManager.FollowCallback() {
                @Override
                public void onSuccess(long id, boolean isFollowed) {
                    if (wasFollowed) {
                        followManager.removeFollowed(moment.getAuthor().getId());
                    }
                    else {
                        followManager.addFollowed(moment.getAuthor().getId());
                    }
                    moment.setFollowed(!wasFollowed);

                    // The button reflects `followManager` after it was just updated, keeping the
                    // header consistent with the manager's local set.
                    updateFollowButton(followManager.isFollowed(moment
                            .getAuthor().getId()));

                    if (!wasFollowed) {
                        ToastUtil.showMessage(context.getString(R.string.servicer_follow_success));
                    } else {
                        ToastUtil.showText(context.getString(R.string.servicer_unfollow_success));
                    }

                    EnumValue event = new EnumValue(PodcastEvent.kUpdatePodcastList);
                    event.setValue(moment);
                    de.greenrobot.event.EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(long id, boolean isFollowed, String message) {
                    ToastUtil.showText(message);
                }
            });

        } else if (i == R.id.tvShare) {
            if (actionListener != null) {
                actionListener.onShareClicked();
            }

            ShareReport.reportEvent(context, "Moments_Page", "转发");
        }
    }

    public View getView() {
        return rootView;
    }

    /**
     * Fills every header view from `moment`, and a null moment leaves the header unchanged. The
     * author is dereferenced directly here, so the author is expected to be non-null. Calling it
     * again with another moment refreshes all the shared views.
     */
    public void bind(final Moment moment, String password) {
        if (null == moment) {
            return;
        }

        if (likersAdapter == null) {
            likersAdapter = new LikeList(moment.getId());
            // Shows at most 18 likers in the grid, and `updateLikeViews` shows the "details" link
            // once the like count exceeds this same 18.
            likersAdapter.setLimit(18);
            PodcastLikerAdapter adapter = new PodcastLikerAdapter(context, likersAdapter);
            likersGrid.setAdapter(adapter);
        }

        likersAdapter.refresh();

        this.moment = moment;

        // The follow button is hidden on the signed-in user's own moments.
        if (moment.getAuthor().getId() == AppComponents.getAccountManager().getUserId()) {
            followView.setVisibility(View.GONE);
        }
        else {
            followView.setVisibility(View.VISIBLE);
        }

        avatarView.setData(moment.getAuthor().loadAvatar(context));
        nameView.setText(moment.getAuthor().getDisplayName());
        createTimeView.setText(TimeUtil.formatTime(moment.getTimestamp()));

        // The moment's own follow flag is pushed into `followManager`'s local set before the
        // button is drawn, so the manager and the button match what the server sent with this
        // moment.
        if (this.moment.isFollowed()) {
            followManager.addFollowed(this.moment.getAuthor().getId());
        }
        else {
            followManager.removeFollowed(this.moment.getAuthor().getId());
        }
        updateFollowButton(followManager.isFollowed(this.moment
                .getAuthor().getId()));


        // Unpublished moments keep the share button's space in the layout but hide it.
        if (!this.moment.isPublished()) {
            shareView.setVisibility(View.INVISIBLE);
        } else {
            shareView.setVisibility(View.VISIBLE);
        }

        // Show the flag of the first known country matching the author's country
        flagView.setVisibility(View.GONE);
        // The flag is hidden first so a previous bind cannot leave a stale flag. The loop stops at
        // the first country whose domain equals the author's country, even when that country has
        // no icon.
        if (null != moment.getAuthor() && !TextUtils.isEmpty(moment.getAuthor().getCountry())) {
            for (CountryInfo info : AppComponents.getCountryManager().getCountries()) {
                if (info.getDomain().equals(moment.getAuthor().getCountry())) {
                    if (null != info.loadIcon()) {
                        flagView.setVisibility(View.VISIBLE);
                        flagView.setImageBitmap(info.loadIcon().getBitmap());
                    }
                    break;
                }
            }
        }

        // Audio and video share the content and title fields. Any other type falls through to the
        // picture/text layout.
        if (this.moment.getType() == Moment.MomentType.kAudio || this.moment.getType() == Moment.MomentType.kVideo) {
            // `initAudioViews`, `initVideoViews` and `initContentViews` all treat a non-null
            // `contentView` as already inflated, so only the first of them to run inflates a stub.
            if (this.moment.getType() == Moment.MomentType.kAudio) {
                initAudioViews();
                voiceControl.setVoice(moment.getAudioUrl(), moment.getAudioLength());
                voiceControl.setPlayCount(moment.getPlayCount());

                PhotoGridAdapter adapter = new PhotoGridAdapter(context, moment.getPictures());
                photosGrid.setAdapter(adapter);
            } else if (this.moment.getType() == Moment.MomentType.kVideo) {
                initVideoViews();
                listenCountView.setText("" + moment.getPlayCount());
                // A video length of zero or less clears the text instead of showing a duration.
                if (moment.getVideoLength() > 0) {
                    videoLengthView.setText(TimeFormatter.formatDurationPadded(moment.getVideoLength()));
                } else {
                    videoLengthView.setText("");
                }

                AppComponents.getImageLoader().loadImage(moment.getCoverUrl(), posterView);
            }

            contentView.setText(moment.getContent());
            titleView.setText(moment.getTitle());

        } else {
            initContentViews();
            // Empty text content hides the view entirely rather than leaving a blank line.
            if (TextUtils.isEmpty(moment.getContent())) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(moment.getContent());
            }

            // Picture-book moments get an overlay drawable and a click listener that opens the
            // moment's route when it is non-empty. Other types get 0 and null. The route opening
            // casts `context` to Activity, so the header must be built with an Activity context
            // for picture books.
            PhotoGridAdapter adapter = new PhotoGridAdapter(context, moment.getPictures(), 0,
                    this.moment.getType() == Moment.MomentType.kPictureBook ?
                            R.drawable.play_picture_book : 0, this.moment.getType() == Moment.MomentType.kPictureBook ?
                                    new PhotoGridAdapter.OnGridClickListener() {
                        @Override
                        public void onItemClick() {
                            String route = moment.getRoute();
                            if (route != null && route.length() > 0) {
                                Router.getInstance().open((Activity) context, route);
                            }
                        }
                    }: null);
            photosGrid.setAdapter(adapter);
        }

        // The comment divider is hidden only when there are neither replies nor likes.
        if (this.moment.getReplyCount() < 1 && this.moment.getLikeCount() < 1) {
            commentDivider.setVisibility(View.GONE);
        }
        else {
            commentDivider.setVisibility(View.VISIBLE);
        }

        // With no replies, the reply button shows a generic label instead of a count and the
        // comment-count line is hidden.
        if (this.moment.getReplyCount() < 1) {
            commentCountView.setVisibility(View.GONE);
            replyCountView.setText(context.getString(R.string.moment_item_comment));
        }
        else {
            commentCountView.setVisibility(View.VISIBLE);
            commentCountView.setText(
                    context.getString(R.string.my_news_detail_comment_count, this.moment.getReplyCount()));
            replyCountView.setText(Integer.toString(this.moment.getReplyCount()));
        }

        // A share count of zero shows the generic share label.
        if (moment.getShareCount() > 0) {
            shareView.setText(moment.getShareCount() + "");
        } else {
            shareView.setText(context.getString(R.string.share_common));
        }

        updateLikeViews();
    }

    /**
     * Inflates the picture/text stub and gives the photo grid an empty adapter until `bind`
     * supplies the real one.
     */
    private void initContentViews() {
        if (contentView == null) {
            ViewStub stub = rootView.findViewById(R.id.vs_header_podcast_detail_moment);
            stub.inflate();
            photosGrid = rootView.findViewById(R.id.lvPhotos);
            contentView = rootView.findViewById(R.id.tvContent);
            photosGrid.setAdapter(new PhotoGridAdapter(context, null));
        }
    }

    /**
     * Inflates the video stub, rounds the poster's corners by 6dp and wires the play button. The
     * play handler reports a play and rebinds through `stopPlayback` before opening the video.
     */
    private void initVideoViews() {
        if (contentView == null) {
            ViewStub stub = rootView.findViewById(R.id.vs_header_podcast_detail_video);
            stub.inflate();
            contentView = rootView.findViewById(R.id.tvContent);
            titleView = rootView.findViewById(R.id.tvTitle);
            listenCountView = rootView.findViewById(R.id.tvListenCount);
            videoLengthView = rootView.findViewById(R.id.tvVideoLength);
            ImageView playView = rootView.findViewById(R.id.imvPlay);
            posterView = rootView.findViewById(R.id.imvVideoPoster);
            int corner = DisplayUtil.dpToPx(6.0f, context);
            posterView.setCorner(corner, corner, corner, corner);

            playView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (moment == null) {
                        return;
                    }
                    stopPlayback();
                    VideoPlayActivity.openByRoute(v.getContext(), moment.getVideoUrl());
                }
            });

        }
    }

    /**
     * Inflates the audio stub and subscribes to the voice control's actions, so the notification
     * and the global player follow the header's playback state.
     */
    private void initAudioViews() {
        if (contentView == null) {
            ViewStub stub = rootView.findViewById(R.id.vs_header_podcast_detail_audio);
            stub.inflate();
            voiceControl = rootView.findViewById(R.id.voiceControlView);
            photosGrid = rootView.findViewById(R.id.lvPhotos);
            contentView = rootView.findViewById(R.id.tvContent);
            titleView = rootView.findViewById(R.id.tvTitle);
            photosGrid.setAdapter(new PhotoGridAdapter(context, null));
            voiceControl.setOnVoicePlayerActionListener(new VoiceActionListener() {
                @Override
                public void onVoiceAction(VoiceTarget target, VoiceAction action) {
                    // Starting playback reports a play, shows the notifier, and posts `kStartPlay`
                    // with the first picture's URL as cover, or an empty string when there are no
                    // pictures.
                    if (VoiceAction.kStart == action) {
                        stopPlayback();

                        VoiceNotifier
                                .getInstance()
                                .play(moment.getTitle(), moment.getAuthor().getDisplayName(),
                                        voiceControl.getUriTag());

                        EnumValue event = new EnumValue(VoicePlayer.PlayerAction.kStartPlay);
                        event.setValue(
                                new VoicePlayer.VoiceInfo(
                                        moment.getPictures() != null
                                                && moment.getPictures().size() > 0
                                                ? moment.getPictures().get(0).getUrl() : "",
                                        context.getString(R.string.voice_close_title_podcast,
                                                moment.getTitle()),
                                        voiceControl.getUriTag(),
                                        R.drawable.podcast_default_image_roune));
                        de.greenrobot.event.EventBus.getDefault().post(event);


                    } else if (VoiceAction.kPause == action) {
                        // Pause and continue both re-show the notifier with the same title, author
                        // and uri tag, and stop hides it.
                        VoiceNotifier.getInstance().play(moment.getTitle(), moment.getAuthor().getDisplayName(),
                                voiceControl.getUriTag());
                    } else if (VoiceAction.kContinue == action) {
                        VoiceNotifier.getInstance().play(moment.getTitle(), moment.getAuthor().getDisplayName(),
                                voiceControl.getUriTag());

                    } else if (VoiceAction.kStop == action) {
                        VoiceNotifier.getInstance().hide();
                    }
                }
            });
        }
    }


    /**
     * Requires a bound moment. When the like count is zero, the label text replaces the number and
     * the likers row is hidden.
     */
    private void updateLikeViews() {
        if (moment.getLikeCount() > 0) {
            likeCountView.setText(moment.getLikeCount() + "");
        } else {
            likeCountView.setText(context.getString(R.string.moment_item_like));
        }

        if (moment.isLiked()) {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_moment_like, 0, 0, 0);
            likeCountView.setTextColor(context.getResources().getColor(R.color.main_yellow));
        } else {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_moment_dislike, 0, 0, 0);
            likeCountView.setTextColor(context.getResources().getColor(R.color.text_color_99));
        }

        if (moment.getLikeCount() > 0) {
            likersLayout.setVisibility(View.VISIBLE);
            likerCountView.setText(context.getString(R.string.moment_liker_count, moment.getLikeCount()));
        } else {
            likersLayout.setVisibility(View.GONE);
        }

        if (moment.getLikeCount() > 18) {
            detailView.setVisibility(View.VISIBLE);
        } else {
            detailView.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the follow button between its followed style (gray text, bordered gray background)
     * and its unfollowed style (white text, red background).
     */
    private void updateFollowButton(boolean isFollowed) {
        if (isFollowed) {
            followView.setText(R.string.already_followed);
            followView.setBackgroundResource(R.drawable.bg_gray_corner_25_with_boader);
            followView.setTextColor(ContextCompat.getColor(context, R.color.text_color_99));
        }
        else {
            followView.setText(R.string.favourite);
            followView.setBackgroundResource(R.drawable.bg_corner_red_25);
            followView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Passing null removes the listener, and reply and share taps then only send their tracking
     * events.
     */
    public void setActionListener(HeaderActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
