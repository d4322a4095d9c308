/*
 * Binds a list of Moment items to row views, recycling each row's ViewHolder through the view tag
 * and rebinding every visibility, text and listener on each pass. A moment with id 0 is drawn as a
 * refresh placeholder instead of content; other moments get an author header, a follow button, a
 * media block chosen by type, counts and click handlers. The adapter shares a followManager cache,
 * a followEnabled switch and a likeRequesting flag across all rows. Network callbacks for follow,
 * like, share and play update the Moment object and then call notifyDataSetChanged, so the next
 * bind shows the new state.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.EnumValue;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.notify.CountryInfo;
import cn.obvalia.talk.ui.moments.live.LiveApi;
import cn.obvalia.talk.ui.moments.model.HonorList;
import cn.obvalia.talk.ui.moments.model.Moment;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.utils.picture.PhotoGridAdapter;
import cn.obvalia.talk.ui.widget.video.VideoPlayActivity;
import cn.obvalia.talk.ui.widget.voice.VoiceAction;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceNotifier;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.voice.VoiceSimpleControlView;
import cn.obvalia.talk.ui.widget.voice.VoiceTarget;

import com.alvevel.reading.R;
import com.alvevel.reading.util.ActivityUtils;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.CornerImageView;
import com.alvevel.ui.widgets.NameWithVipTextView;

/**
 * context and dataSource used throughout come from DataSourceAdapter.
 */
public class MomentsAdapter extends DataSourceAdapter<Moment> {

    /**
     * Notified just before the detail screen opens from a row tap or a reply-count tap.
     */
    public interface DetailClickListener {
        void onDetailClick();
    }
    private DetailClickListener detailClickListener;

    /**
     * Notified only when a row's voice control reports kStart, before the play count is raised.
     */
    public interface PlayListener {
        void onPlayStart();
    }
    private PlayListener playListener;

    /**
     * Notified when the refresh placeholder row (a moment with id 0) is tapped.
     */
    public interface RefreshListener {
        void onRefresh();
    }
    private RefreshListener refreshListener;

    /**
     * One holder per inflated row; it is kept as the row's tag so recycled rows skip the view
     * lookups. It is an inner class because setupCorners needs the adapter's context.
     */
    class ViewHolder {
        public View root;
        @BindView(R.id.vgAvatar)
        public View vgAvatar;
        @BindView(R.id.pvAvatar)
        public PictureView pvAvatar;
        @BindView(R.id.imvFlag)
        public ImageView imvFlag;
        @BindView(R.id.tvName)
        public NameWithVipTextView tvName;
        @BindView(R.id.tvFollow)
        public TextView tvFollow;
        @BindView(R.id.tvCreateTime)
        public TextView tvCreateTime;
        @BindView(R.id.tvContent)
        public TextView tvContent;
        @BindView(R.id.divider)
        public View divider;

        @BindView(R.id.vgPodcast)
        public View vgPodcast;

        @BindView(R.id.vgVideo)
        public View vgVideo;
        @BindView(R.id.imvVideoPhoto)
        public CornerImageView imvVideoPhoto;
        @BindView(R.id.imvPlay)
        public ImageView imvPlay;

        @BindView(R.id.vgAudio)
        public View vgAudio;
        @BindView(R.id.pvImage)
        public PictureView pvImage;
        @BindView(R.id.viewVoicePlay)
        public VoiceSimpleControlView viewVoicePlay;
        @BindView(R.id.tvMediaContent)
        public TextView tvMediaContent;

        @BindView(R.id.lvPhotos)
        public GridView lvPhotos;

        @BindView(R.id.vgSocial)
        public View vgSocial;
        @BindView(R.id.tvLikeCount)
        public TextView tvLikeCount;
        @BindView(R.id.tvReplyCount)
        public TextView tvReplyCount;
        @BindView(R.id.tvShare)
        public TextView tvShare;

        @BindView(R.id.vgRefresh)
        public View vgRefresh;

        public ViewHolder(View root) {
            // Binding must come before setupCorners, because imvVideoPhoto is null until the views
            // are bound.
            ButterKnife.bind(this, root);
            // createView reads this tag back when a row view is recycled.
            root.setTag(this);
            this.root = root;
            setupCorners();
        }

        public void setupCorners() {
            // Applies the same 6 dp radius, converted to pixels, to all four corners of the video
            // cover.
            final int corners = DisplayUtil.dpToPx(6, context);
            imvVideoPhoto.setCorner(corners, corners, corners, corners);
        }
    }

    /**
     * Shared by every row: while one like request is in flight, like taps on any row are ignored
     * until onLiked or onError clears it.
     */
    private boolean likeRequesting = false;
    /**
     * Stays false until enableFollow() is called. Until then the follow button is invisible on
     * every row.
     */
    private boolean followEnabled = false;
    private final FollowManager followManager;

    public MomentsAdapter(Context context, DataSource<? extends Moment> dataSource) {
        super(context, dataSource);
        // Fetched once per adapter; its followed set is read and written by every row.
        this.followManager = AppComponents.getFollowManager();
    }

    /**
     * Affects only rows bound after this call, because it does not call notifyDataSetChanged
     * itself.
     */
    public void enableFollow() {
        followEnabled = true;
    }

    @Override
    protected View createView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // A null view means nothing is being recycled. The row is inflated against the parent for
        // layout params but not attached, because the list adds it itself.
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.view_item_moments, viewGroup, false);
            vh = new ViewHolder(view);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        Moment moment = dataSource.itemAt(i);
        // vh is assigned on two paths, so the anonymous listeners need this single-assignment
        // copy.
        ViewHolder finalHolder = vh;

        // Id 0 marks a placeholder. The content groups are hidden, the refresh area is shown, and
        // the method returns before any other binding happens.
        if (moment.getId() == 0) {
            vh.vgAvatar.setVisibility(View.GONE);
            vh.tvName.setVisibility(View.GONE);
            vh.tvFollow.setVisibility(View.GONE);
            vh.tvCreateTime.setVisibility(View.GONE);
            vh.tvContent.setVisibility(View.GONE);
            vh.vgPodcast.setVisibility(View.GONE);
            vh.vgSocial.setVisibility(View.GONE);
            vh.divider.setVisibility(View.GONE);
            vh.vgRefresh.setVisibility(View.VISIBLE);
            vh.vgRefresh.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (null != refreshListener) {
                        refreshListener.onRefresh();
                    }
                }
            });
            return view;
        }

        // Undoes the placeholder hiding above, since this recycled view may last have been a
        // refresh row.
        vh.vgAvatar.setVisibility(View.VISIBLE);
        vh.tvName.setVisibility(View.VISIBLE);
        vh.tvFollow.setVisibility(View.VISIBLE);
        vh.tvCreateTime.setVisibility(View.VISIBLE);
        vh.tvContent.setVisibility(View.VISIBLE);
        vh.vgPodcast.setVisibility(View.VISIBLE);
        vh.vgSocial.setVisibility(View.VISIBLE);
        vh.divider.setVisibility(View.VISIBLE);
        vh.vgRefresh.setVisibility(View.GONE);

        // The button is only live for other users' moments after enableFollow(). Otherwise it
        // turns INVISIBLE, which keeps its layout space, and its listener is removed so a recycled
        // row cannot act for the previous author.
        if (followEnabled
                && moment.getUid() != AppComponents.getAccountManager().getUid()) {
            vh.tvFollow.setVisibility(View.VISIBLE);
            vh.tvFollow.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (moment.getAuthor() == null) {
                        return;
                    }

                    ShareReport.reportEvent(context, "Moments_Page", "+关注点击");
                    // The follow state is captured at tap time, and the opposite state is
                    // requested. onSuccess flips the cache and the moment from that snapshot.
                    // Example: not followed, so the request is followChange(true); success calls
                    // addFollowed, then setFollowed(true).
                    final boolean wasFollowed = followManager.isFollowed(moment.getAuthor().getId());
                    followManager.requestFollowChange(!wasFollowed,
                            moment.getAuthor().getId(),
                            new FollowManager.FollowCallback() {
                        @Override
                        public void onSuccess(long userId, boolean followed) {
                            if (wasFollowed) {
                                followManager.removeFollowed(moment.getAuthor().getId());
                            } else {
                                followManager.addFollowed(moment.getAuthor().getId());
                            }
                            moment.setFollowed(!wasFollowed);
                            // Rebinding every row makes this button switch text, background and
                            // color.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(long userId, boolean expectFollowed, String reason) {
                            ToastUtil.show(reason);
                        }
                    });
                }
            });
        } else {
            vh.tvFollow.setVisibility(View.INVISIBLE);
            vh.tvFollow.setOnClickListener(null);
        }

        // Each bind overwrites the manager's entry for this author with the moment's own followed
        // flag. The style check below therefore mirrors moment.isFollowed().
        if (moment.getAuthor() != null) {
            if (moment.isFollowed()) {
                followManager.addFollowed(moment.getAuthor().getId());
            } else {
                followManager.removeFollowed(moment.getAuthor().getId());
            }
        }

        // A null author gets the not-followed style: favourite text, red background and white
        // text.
        if (moment.getAuthor() == null
                || !followManager.isFollowed(moment.getAuthor().getId())) {
            vh.tvFollow.setText(R.string.favourite);
            vh.tvFollow.setBackgroundResource(R.drawable.bg_corner_red_25);
            vh.tvFollow.setTextColor(0xFFFFFFFF);
        } else {
            vh.tvFollow.setText(R.string.already_followed);
            vh.tvFollow.setBackgroundResource(R.drawable.bg_gray_corner_25_with_boader);
            vh.tvFollow.setTextColor(ContextCompat.getColor(context, R.color.text_color_99));
        }

        // Only published moments show the share control; INVISIBLE keeps the spacing of the social
        // row.
        if (moment.isPublished()) {
            vh.tvShare.setVisibility(View.VISIBLE);
        } else {
            vh.tvShare.setVisibility(View.INVISIBLE);
        }

        final UserInfo user = moment.getAuthor();

        vh.pvAvatar.setData(user == null ? null : user.loadAvatar(context));
        vh.tvName.setText(user == null ? null : user.getDisplayName());

        // VIP info comes only from an HonorList data source, looked up by user id. In every other
        // case the badge and its click handler are cleared, so a recycled row shows no stale
        // badge.
        if (user != null && dataSource instanceof HonorList) {
            VipStatus vip = ((HonorList) dataSource).getVipInfo(user.getId());
            vh.tvName.setIsVIP(vip.isVip());
            vh.tvName.setDrawableClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    VipProfileActivity.startFromContext(context, 12);
                }
            });
        } else {
            vh.tvName.setIsVIP(false);
            vh.tvName.setDrawableClickListener(null);
        }

        // A tap on the name is forwarded to the avatar, so both open the user detail screen; the
        // avatar handler does nothing when there is no author.
        vh.tvName.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                finalHolder.pvAvatar.performClick();
            }
        });

        vh.pvAvatar.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (null != user) {
                    UserDetailNavigator.openUserDetail(context, user);
                }
            }
        });

        vh.tvCreateTime.setText(TimeUtil.formatTime(moment.getTimestamp()));

        // The media block depends on the type: video shows the cover in vgVideo, audio shows
        // vgAudio, and every other type shows the photo grid. Each branch hides the other two
        // because rows are recycled.
        if (moment.getType() == Moment.MomentType.kVideo) {

            vh.vgPodcast.setVisibility(View.VISIBLE);

            vh.vgVideo.setVisibility(View.VISIBLE);
            vh.vgAudio.setVisibility(View.GONE);
            vh.lvPhotos.setVisibility(View.GONE);

            vh.tvContent.setText(moment.getContent());

            AppComponents.getImageLoader().loadImage(
                    moment.getCoverUrl(), vh.imvVideoPhoto);

        } else if (moment.getType() == Moment.MomentType.kAudio) {

            vh.vgPodcast.setVisibility(View.VISIBLE);

            vh.vgAudio.setVisibility(View.VISIBLE);
            vh.vgVideo.setVisibility(View.GONE);
            vh.lvPhotos.setVisibility(View.GONE);

            vh.tvContent.setText(moment.getContent());
            vh.tvMediaContent.setText(moment.getTitle());

            // The first picture serves as the audio cover; a null or empty list falls back to the
            // default podcast image.
            if (moment.getPictures() != null && moment.getPictures().size() > 0) {
                AppComponents.getImageLoader().loadImage(
                        moment.getPictures().get(0).getUrl(), vh.pvImage);
            } else {
                vh.pvImage.setImageResource(R.drawable.podcast_default_image);
            }
            // A tap on the cover is forwarded to the voice control, so it acts as the play button.
            vh.pvImage.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    finalHolder.viewVoicePlay.performClick();
                }
            });
        } else {

            vh.vgPodcast.setVisibility(View.VISIBLE);

            vh.lvPhotos.setVisibility(View.VISIBLE);
            vh.vgAudio.setVisibility(View.GONE);
            vh.vgVideo.setVisibility(View.GONE);

            // Here the title, not the content, fills tvContent, and an empty title hides it.
            if(TextUtils.isEmpty(moment.getTitle())){
                vh.tvContent.setVisibility(View.GONE);
            } else {
                vh.tvContent.setVisibility(View.VISIBLE);
                vh.tvContent.setText(moment.getTitle());
            }

            // The grid appears only when there are pictures; with none, the whole vgPodcast block
            // is hidden.
            if (moment.getPictures() != null && !moment.getPictures().isEmpty()) {
                vh.vgPodcast.setVisibility(View.VISIBLE);
                // Each cell gets a third of the screen width less 32 dp, converted back to dp for
                // PhotoGridAdapter. Example: 1080 px at density 3 gives 32 dp = 96 px, (1080 - 96)
                // / 3 = 328 px, which is about 109.3 dp and is truncated to 109.
                int imageWidth = ((DisplayUtil.getScreenWidth(context)
                        - DisplayUtil.dpToPx(32, context))/3);
                imageWidth = (int) DisplayUtil.pxToDp(imageWidth, context);
                // Only picture-book moments get the play overlay and a grid click that opens the
                // moment's route. Other types pass 0 and null. Opening the route casts context to
                // Activity, so picture books require an Activity context.
                final PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(context,
                        moment.getPictures(), imageWidth,
                        moment.getType() == Moment.MomentType.kPictureBook ? R.drawable
                                .play_picture_book : 0,
                        moment.getType() == Moment.MomentType.kPictureBook ? new PhotoGridAdapter.OnGridClickListener() {
                            @Override
                            public void onItemClick() {
                                String route = moment.getRoute();
                                if (null != route && route.length() > 0) {
                                    Router.getInstance().open((Activity) context, route);
                                }
                            }
                        } : null);
                vh.lvPhotos.setAdapter(photoGridAdapter);
                // A drag that ends on the grid is treated as a click on the whole item
                vh.lvPhotos.setOnTouchListener(new View.OnTouchListener() {
                    // Kept per listener: ACTION_DOWN and ACTION_CANCEL reset it. Returning true on
                    // ACTION_UP after a move consumes the event so the grid does not handle it
                    // too; every other path returns false, so plain taps still reach the grid.
                    boolean moved = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            moved = false;
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            moved = true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (moved) {
                                finalHolder.root.performClick();
                                return true;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            moved = false;
                        }
                        return false;
                    }
                });
                // Sets 4 dp of horizontal spacing between grid cells.
                vh.lvPhotos.setHorizontalSpacing(DisplayUtil.dpToPx(4, context));
            } else {
                vh.vgPodcast.setVisibility(View.GONE);
            }
        }

        // A count of zero or less shows a label string instead of the number; the like and share
        // counts below follow the same rule.
        if (moment.getReplyCount() > 0) {
            vh.tvReplyCount.setText("" + moment.getReplyCount());
        } else {
            vh.tvReplyCount.setText(context.getString(R.string.moment_item_comment));
        }

        if (moment.getLikeCount() > 0) {
            vh.tvLikeCount.setText("" + moment.getLikeCount());
        } else {
            vh.tvLikeCount.setText(context.getString(R.string.moment_item_like));
        }

        if (moment.isLiked()) {
            vh.tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_moment_like, 0, 0, 0);
        } else {
            vh.tvLikeCount.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_moment_dislike, 0, 0, 0);
        }

        if (moment.getShareCount() > 0) {
            vh.tvShare.setText("" + moment.getShareCount());
        } else {
            vh.tvShare.setText(context.getString(R.string.share_common));
        }

        // The voice control depends only on a non-empty audio URL, not on the moment type.
        if (!TextUtils.isEmpty(moment.getAudioUrl())) {
            vh.viewVoicePlay.setVisibility(View.VISIBLE);
            vh.viewVoicePlay.setData(moment.getAudioUrl());
        } else {
            vh.viewVoicePlay.setVisibility(View.GONE);
        }

        // A row tap notifies the detail listener first, then opens the detail screen for this
        // moment.
        vh.root.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (null != detailClickListener) {
                    detailClickListener.onDetailClick();
                }
                PodcastDetailActivity.start(context, moment);
            }
        });

        // On kStart the play listener is notified, the play count is raised and reported, the
        // notification is shown, and a start-play EnumValue is posted on EventBus. It carries the
        // first picture URL or "", a formatted title, the control's uri tag and a round default
        // image. kPause and kContinue re-show the notification with the same arguments, and kStop
        // hides it.
        vh.viewVoicePlay.setOnVoicePlayerActionListener(new VoiceActionListener() {
            @Override
            public void onVoiceAction(VoiceTarget target, VoiceAction action) {
                if (action == VoiceAction.kStart) {
                    if (null != playListener) {
                        playListener.onPlayStart();
                    }
                    moment.increasePlayCount();
                    refreshMoments(moment.getId());
                    // Without an author the notification title is an empty string.
                    String title = moment.getAuthor() == null ? "" : moment.getAuthor().getDisplayName();
                    VoiceNotifier.getInstance().play(moment.getContent(), title,
                            finalHolder.viewVoicePlay.getUriTag());

                    EnumValue e = new EnumValue(VoicePlayer.PlayerAction.kStartPlay);
                    e.setValue(new VoicePlayer.VoiceInfo(
                            moment.getPictures() != null && moment.getPictures().size() > 0
                                    ? moment.getPictures().get(0).getUrl() : "",
                            context.getString(R.string.voice_close_title_podcast,
                                    moment.getContent()),
                            finalHolder.viewVoicePlay.getUriTag(),
                            R.drawable.podcast_default_image_roune));
                    de.greenrobot.event.EventBus.getDefault().post(e);
                } else if (action == VoiceAction.kPause) {
                    String title = moment.getAuthor() == null ? "" : moment.getAuthor().getDisplayName();
                    VoiceNotifier.getInstance().play(moment.getContent(), title,
                            finalHolder.viewVoicePlay.getUriTag());
                } else if (action == VoiceAction.kContinue) {
                    String title = moment.getAuthor() == null ? "" : moment.getAuthor().getDisplayName();
                    VoiceNotifier.getInstance().play(moment.getContent(), title,
                            finalHolder.viewVoicePlay.getUriTag());
                } else if (action == VoiceAction.kStop) {
                    VoiceNotifier.getInstance().hide();
                }
            }
        });

        vh.imvPlay.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The local count rises first; the report's success callback then rebinds so it is
                // shown. The player then opens with the video URL.
                moment.increasePlayCount();
                refreshMoments(moment.getId());
                VideoPlayActivity.openByRoute(v.getContext(), moment.getVideoUrl());
            }
        });

        vh.tvLikeCount.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // The request asks for the opposite of the current liked state. onLiked applies
                // the returned state and moves the count by one. Example: not liked with count 3
                // requests true, and onLiked(true) sets liked with count 4.
                if (likeRequesting) {
                    return;
                }
                likeRequesting = true;
                LiveApi.likeLive(moment.getId(), !moment.isLiked(),
                        new LiveApi.LikeCallback() {
                    @Override
                    public void onLiked(boolean liked) {
                        likeRequesting = false;
                        moment.setLiked(liked);
                        if (liked) {
                            moment.increaseLikeCount();
                        } else {
                            moment.decreaseLikeCount();
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String reason) {
                        likeRequesting = false;
                        ToastUtil.showError(reason);
                    }
                });
                // The event is reported as soon as the request is sent, whatever its outcome.
                ShareReport.reportEvent(context, "Moments_Page", "点赞点击");
            }
        });

        vh.tvShare.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(context, "Moments_Page", "转发");
                ShareBuilder shareBuilder;
                // The share type follows the moment type: video maps to kVideo, audio to kMusic,
                // and anything else to kWebPage.
                if (moment.getType() == Moment.MomentType.kVideo) {
                    shareBuilder = new ShareBuilder(
                            ActivityUtils.getActivity(context), ShareBuilder.ShareType.kVideo);
                } else if (moment.getType() == Moment.MomentType.kAudio) {
                    shareBuilder = new ShareBuilder(
                            ActivityUtils.getActivity(context), ShareBuilder.ShareType.kMusic);
                } else {
                    shareBuilder = new ShareBuilder(
                            ActivityUtils.getActivity(context), ShareBuilder.ShareType.kWebPage);
                }
                shareBuilder.setCallback(new ShareHelper.ShareListener() {
                    @Override
                    public void onShareClick(ShareConfig.SharePlatform platform) {

                    }

                    @Override
                    public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {
                        // The share is reported to the server whether or not success is true; only
                        // a server success raises the local share count.
                        LiveApi.setLiveShareInfo(moment.getId(), new LiveApi.ShareCallback() {
                            @Override
                            public void onSuccess() {
                                moment.increaseShareCount();
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onError(String reason) {
                                ToastUtil.show(reason);
                            }
                        });
                    }
                });

                // A fully qualified name is used because ShareHelper is already imported from
                // another package for the listener type.
                cn.obvalia.talk.ui.utils.share.ShareHelper.sharePodcast(shareBuilder,
                        context.getString(R.string.my_news_share),
                        moment);
            }
        });

        vh.tvReplyCount.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (null != detailClickListener) {
                    detailClickListener.onDetailClick();
                }
                ShareReport.reportEvent(context, "Moments_Page", "评论点击");
                PodcastDetailActivity.start(context, moment, true);
            }
        });

        // The flag is hidden first so a recycled row keeps no old flag. The loop stops at the
        // first country whose domain equals the author's country, and the flag is shown only if
        // that icon loads.
        vh.imvFlag.setVisibility(View.GONE);
        if (moment.getAuthor() != null && !TextUtils.isEmpty(moment.getAuthor().getCountry())){
            for (CountryInfo countryInfo : AppComponents.getCountryManager().getCountries()) {
                if (countryInfo.getDomain().equals(moment.getAuthor().getCountry())) {
                    if (countryInfo.loadIcon() != null) {
                        vh.imvFlag.setVisibility(View.VISIBLE);
                        vh.imvFlag
                                .setImageBitmap(countryInfo.loadIcon().getBitmap());
                    }
                    break;
                }
            }
        }

        return view;
    }

    /**
     * Reports a play of the given moment id; on success every row is rebound, and a failure
     * changes nothing.
     */
    private void refreshMoments(long id) {
        LiveApi.playLive(id, new LiveApi.PlayCallback() {
            @Override
            public void onSuccess() {
                notifyDataSetChanged();
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Each setter holds a single listener and replaces any earlier one; passing null turns the
     * callback off.
     */
    public void setDetailClickListener(DetailClickListener detailClickListener) {
        this.detailClickListener = detailClickListener;
    }

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

}
