/*
 * Binds PodcastComment items to rows of a DataSourceAdapter-backed list, reusing inflated rows
 * through a tagged ViewHolder. For each row, the text, voice and photo views are first hidden and
 * then shown only when the comment carries that content. The reply prefix appears only when there
 * is both a reply time and a reply user. Avatar, nickname and time come from the comment's user.
 * Click handlers are rebound on every bind, so they always act on the comment currently shown: the
 * photo opens a full-screen viewer and the avatar opens the user's detail page.
 */
package cn.obvalia.talk.ui.widget.comment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.data.picture.Picture;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.TimeUtils;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.widget.voice.VoiceMessageView;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class CommentListAdapter extends DataSourceAdapter<PodcastComment> {

    public CommentListAdapter(Context context, DataSource<? extends PodcastComment>
            dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final View view;
        // A fresh row is inflated and its children looked up once, then cached in the tag. On
        // reuse the holder is read back, so findViewById runs only once per row.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.view_item_comment_podcast,
                    null);
            viewHolder.avatarView = (ImageView) view.findViewById(R.id.pvAvatar);
            viewHolder.replyView = (ImageView) view.findViewById(R.id.imvReply);
            viewHolder.voiceView = (VoiceMessageView) view.findViewById(R.id.viewVoicePlay);
            viewHolder.nicknameView = (TextView) view.findViewById(R.id.tvNickname);
            viewHolder.replyNameView = (TextView) view.findViewById(R.id.tvReplyName);
            viewHolder.createTimeView = (TextView) view.findViewById(R.id.tvCreateTime);
            viewHolder.commentView = (TextView) view.findViewById(R.id.tvComment);
            viewHolder.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        final PodcastComment comment = (PodcastComment) getItem(position);

        // Resetting all three views is needed because a recycled row may still show the previous
        // comment's content. Without it, a text-only comment could keep the previous row's voice
        // player or photo.
        viewHolder.commentView.setVisibility(View.GONE);
        viewHolder.voiceView.setVisibility(View.GONE);
        viewHolder.photoView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(comment.getContent())) {
            viewHolder.commentView.setVisibility(View.VISIBLE);
            viewHolder.commentView.setText(comment.getContent());
        }

        if (!TextUtils.isEmpty(comment.getAudioUrl())) {
            viewHolder.voiceView.setVisibility(View.VISIBLE);
            viewHolder.voiceView.setVoice(comment.getAudioUrl(), comment.getAudioLength());
        }

        // getImages() is dereferenced without a null check, so comments must return a list,
        // possibly empty. Only the first image is shown as the thumbnail.
        if (comment.getImages().size() > 0) {
            viewHolder.photoView.setVisibility(View.VISIBLE);
            AppComponents.getImageLoader().loadImage(comment.getImages().get(0).getUrl(), viewHolder.photoView);
            viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The picture list is built at click time from every image that is not
                    // invalid, and the viewer opens at position 0 of that filtered list.
                    ArrayList<Picture> pictureItems = new ArrayList<>();
                    for (ImageItem imageItem : comment.getImages()) {
                        if (!imageItem.isInvalid()) {
                            pictureItems.add(imageItem.toPicture(context));
                        }
                    }
                    ShowBigPictureActivity.show(context, pictureItems, 0);
                }
            });
        } else {
            // Clearing the listener keeps a recycled row from opening the pictures of the comment
            // it showed before.
            viewHolder.photoView.setOnClickListener(null);
        }

        // A reply time of 0 counts as "no reply", just like a missing reply user. Both are
        // required before the reply prefix is shown.
        if (comment.getReplyTime() == 0 || comment.getReplyUser() == null) {
            viewHolder.replyNameView.setVisibility(View.GONE);
        } else {
            viewHolder.replyNameView.setVisibility(View.VISIBLE);
            // The text is the reply_to_title string formatted with the reply user's nickname,
            // followed by a colon.
            viewHolder.replyNameView.setText(String.format("%s:",
                    context.getString(R.string.reply_to_title,
                            comment.getReplyUser().getNickname())));
        }

        // A click on the avatar is always reported. It navigates only when the comment has a user.
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (comment.getUser() != null) {
                    UserDetailNavigator.openUserDetail(
                            context, comment.getUser());
                }
            }
        });

        // Without a user, the loader still gets R.drawable.default_avatar as its fallback and the
        // nickname is set blank.
        String avatar = comment.getUser() == null ? "" :
                comment.getUser().getAvatarUrl();
        AppComponents.getImageLoader().loadImageWithDefault(avatar, viewHolder.avatarView,
                R.drawable.default_avatar);
        viewHolder.nicknameView.setText(comment.getUser() == null ? "" :
                comment.getUser().getNickname());
        viewHolder.createTimeView.setText(TimeUtils
                .formatTime(comment.getCreateTimeMillis()));
        return view;
    }

    /**
     * Caches one inflated row's child views and lives in that row's tag, so rebinding a recycled
     * row skips the lookups.
     */
    class ViewHolder {
        public ImageView avatarView;
        public ImageView replyView;
        public VoiceMessageView voiceView;
        public TextView nicknameView;
        public TextView replyNameView;
        public TextView createTimeView;
        public TextView commentView;
        public ImageView photoView;

    }
}
