/*
 * Adapts `Like` entries into avatar cells for the likers grid on the podcast detail header. Each
 * cell resolves the liker by uid through the member-info manager. Cells whose user is found load
 * that user's avatar and open their profile on tap, and the rest show the default avatar with no
 * click action.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.DataSourceAdapter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.moments.model.Like;
import cn.obvalia.talk.ui.utils.UserDetailNavigator;

import com.alvevel.reading.R;

public class PodcastLikerAdapter extends DataSourceAdapter<Like> {


    /**
     * Holds the avatar view found once when a cell is created and is stored as that cell's tag.
     */
    private class PodcastLikerHolder {
        private ImageView avatarView;
    }

    public PodcastLikerAdapter(Context context, DataSource<? extends Like> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            PodcastLikerHolder holder = new PodcastLikerHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_podcast_like, null);
            holder.avatarView = convertView.findViewById(R.id.imvAvatar);

            convertView.setTag(holder);
        }

        Like like = (Like) getItem(position);
        // The holder is read from the tag for both new and recycled cells, since new cells set it
        // just above.
        PodcastLikerHolder holder = (PodcastLikerHolder) convertView.getTag();

        final UserInfo user = AppComponents.getMemberInfoManager().getMember(like.getUid());
        // When the member lookup returns null, the else branch resets the image and clears the
        // listener, so a recycled cell cannot keep showing or opening the previous user.
        if (user != null) {
            AppComponents.getImageLoader().loadAvatar(user.getAvatar(), holder.avatarView, R.drawable.default_avatar);

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    UserDetailNavigator.openUserDetail(context, user);
                }
            });
        }
        else {
            holder.avatarView.setImageResource(R.drawable.default_avatar);
            holder.avatarView.setOnClickListener(null);
        }

        return convertView;
    }
}
