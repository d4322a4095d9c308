/*
 * Shows the shared PlaylistPlayer's play list as rows in a list view, reading the list fresh from
 * the singleton on every count and row request so it always reflects the player's current state.
 * Each row shows the item title, and the item that is currently playing is drawn in a highlight
 * colour with a play icon. Tapping a row tells the player to switch to that index.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.productaudioplay.model.PlayItem;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;

import java.util.ArrayList;

public class PlayListAdapter extends BaseAdapter {
    /**
     * One process-wide player instance, so this adapter and any other screen using getInstance see
     * the same list and current item.
     */
    private final PlaylistPlayer playlist = PlaylistPlayer.getInstance();
    private final Context context;

    public PlayListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        ArrayList<PlayItem> list = playlist.getPlayList();
        // A null list counts as empty, so the list view can be shown before any play list has been
        // set.
        if (list == null)
            return 0;
        return list.size();
    }

    /**
     * Reads straight from the player's list, so pos must be within getCount; unlike getCount this
     * path has no null check.
     */
    public PlayItem getSong(int pos) {
        return playlist.getPlayList().get(pos);
    }

    @Override
    public Object getItem(int position) {
        return getSong(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Standard holder pattern: the title view is looked up once per inflated row and cached in
        // the tag, then reused when the row is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_playlist_item, parent, false);
            PlayListItemViewHolder holder = new PlayListItemViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        }
        PlayItem playItem = getSong(position);
        PlayListItemViewHolder holder = (PlayListItemViewHolder) convertView.getTag();
        holder.titleView.setText(playItem.getTitle());
        // Compared by reference, so only the exact object the player holds as current is
        // highlighted, not an equal copy.
        if (playItem == playlist.getCurrentItem()) {
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.main_yellow));
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.icon_playlist_play),
                    null, null, null);
        } else {
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.black_50));
            // Both branches set colour and drawable, so a recycled row never keeps the highlight
            // from a previous position.
            holder.titleView.setCompoundDrawables(null, null, null, null);
        }
        // The listener is replaced on every bind so that a recycled row captures the position it
        // now shows rather than its old one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                playlist.setPlayIndex(position);
            }
        });
        return convertView;
    }

    public class PlayListItemViewHolder {
        TextView titleView;
    }
}
