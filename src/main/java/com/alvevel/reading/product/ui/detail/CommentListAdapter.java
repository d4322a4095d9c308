/*
 * Builds the list rows for a product's comments. Each PodcastComment from the DataSource is bound
 * into a recycled row, and the row's views are cached in a ViewHolder stored as the view tag. A
 * row shows either a voice player or text, an optional reply-to prefix, the author's avatar,
 * nickname and VIP badge, and a formatted creation time. Tapping the avatar opens the author's
 * profile.
 */
package com.alvevel.reading.product.ui.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeUtil;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;
import cn.obvalia.talk.ui.widget.voice.VoiceMessageView;

import com.alvevel.reading.R;
import com.alvevel.reading.product.picturebook.CommentList;

/**
 * The data source given to the constructor must be a CommentList, because the VIP check casts it
 * to one and would throw a ClassCastException otherwise.
 */
class CommentListAdapter extends DataSourceAdapter<PodcastComment> {

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means a fresh row, so the child views are looked up once and the
        // holder is stored as its tag. Recycled rows then skip findViewById and read the holder
        // back.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_comment, null);
            viewHolder.avatar = (PictureView) convertView.findViewById(R.id.pvAvatar);
            viewHolder.replyIcon = (ImageView) convertView.findViewById(R.id.imvReply);
            viewHolder.voicePlayView = (VoiceMessageView) convertView.findViewById(R.id.viewVoicePlay);
            viewHolder.nickname = (TextView) convertView.findViewById(R.id.tvNickname);
            viewHolder.vipIcon = (ImageView) convertView.findViewById(R.id.imvVip);
            viewHolder.replyName = (TextView) convertView.findViewById(R.id.tvReplyName);
            viewHolder.createTime = (TextView) convertView.findViewById(R.id.tvCreateTime);
            viewHolder.commentText = (TextView) convertView.findViewById(R.id.tvComment);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final PodcastComment comment = (PodcastComment) getItem(position);
        // A non-empty audio URL takes priority over text content. Both branches set both
        // visibilities because a recycled row may still show the other kind.
        if (!TextUtils.isEmpty(comment.getAudioUrl())) {
            viewHolder.commentText.setVisibility(View.GONE);
            viewHolder.voicePlayView.setVisibility(View.VISIBLE);
            viewHolder.voicePlayView.setVoice(comment.getAudioUrl(), comment.getAudioLength());
        } else {
            viewHolder.commentText.setVisibility(View.VISIBLE);
            viewHolder.voicePlayView.setVisibility(View.GONE);

            viewHolder.commentText.setText(comment.getContent());
        }

        // The reply prefix appears only when the comment has both a non-zero reply time and a
        // reply user. For example, a reply time of 0 hides it even when a reply user is present.
        if (comment.getReplyTime() == 0 || comment.getReplyUser() == null) {
            viewHolder.replyName.setVisibility(View.GONE);
        } else {
            viewHolder.replyName.setVisibility(View.VISIBLE);
            // The prefix is the Chinese word for reply when the display language is Chinese,
            // otherwise "Reply to ". It is followed by the replied user's nickname and a colon.
            viewHolder.replyName.setText((DisplayUtil.isChinese()?"回复":"Reply to ") + comment.getReplyUser().getNickname() + ":");
        }

        if (comment.getUser() != null) {
            viewHolder.avatar.setVisibility(View.VISIBLE);
            viewHolder.avatar.setData(comment.getUser().getAvatar(context));
            viewHolder.nickname.setText(comment.getUser().getNickname());
            // A new listener is set on every bind, so the click opens the profile of the comment
            // now shown in this row, not one the row held before.
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    UserDetailNavigator.openUserDetail(context, comment.getUser());
                }
            });

            // The badge needs both the list's per-user VIP flag and the app-wide VIP feature to be
            // enabled. If either is false, the badge is hidden.
            if (((CommentList) dataSource).isVip(comment.getUser().getId())
                    && AppComponents.getVipInfo().isEnabled()) {
                viewHolder.vipIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.vipIcon.setVisibility(View.GONE);
            }
        } else {
            // Hidden and cleared here as well so a reused row does not keep an old badge, avatar,
            // nickname or click listener.
            viewHolder.vipIcon.setVisibility(View.GONE);
            viewHolder.avatar.setVisibility(View.INVISIBLE);
            viewHolder.avatar.setOnClickListener(null);
            viewHolder.nickname.setText(null);
        }

        // The creation time is set on every bind, whichever branches ran above.
        viewHolder.createTime.setText(TimeUtil.formatTime(comment.getCreateTimeMillis()));
        return convertView;
    }

    /**
     * A per-row cache of child views, filled once when the row is inflated.
     */
    class ViewHolder {
        public PictureView avatar;
        public ImageView replyIcon;
        public VoiceMessageView voicePlayView;
        public TextView nickname;
        public ImageView vipIcon;
        public TextView replyName;
        public TextView createTime;
        public TextView commentText;
    }

    public CommentListAdapter(Context context, DataSource<? extends PodcastComment> dataSource) {
        super(context, dataSource);
    }
}
