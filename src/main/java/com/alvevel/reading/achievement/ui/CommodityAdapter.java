/*
 * Binds commodity items into recycled grid cells. Each cell's image is chosen from the purchase
 * state and the piece count held in CommodityBitmapCache, and a corner hint marks pieces or the
 * commodity type. Every inflated holder is kept so refreshImage can push a cached composite bitmap
 * into matching cells, and every returned view is kept so clearImages can blank them. Tapping a
 * cell opens BuyCommodityAlert for the owner; one commodity id also starts a sound, which the
 * alert's dismiss callback stops through stopPlayer.
 */
package com.alvevel.reading.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.Commodity;
import com.alvevel.reading.achievement.data.CommodityBitmapCache;
import com.alvevel.reading.achievement.data.CommodityListRequest;
import com.alvevel.reading.achievement.data.ExpInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class CommodityAdapter extends DataSourceAdapter<Commodity> {

    /**
     * Grows by one holder per inflated cell and is never trimmed; refreshImage matches against it
     * by commodityId.
     */
    private final List<CommodityViewHolder> viewHolders = new ArrayList<>();
    private final CommodityBitmapCache bitmapCache;
    private final long ownerId;
    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;
    /**
     * Every view handed out by createView; it is a set, so a recycled view is stored once no
     * matter how often it is rebound.
     */
    private Set<View> itemViews = new HashSet<>();

    public CommodityAdapter(Context context, DataSource<? extends Commodity> dataSource, long ownerId, CommodityBitmapCache bitmapCache) {
        super(context, dataSource);
        this.ownerId = ownerId;
        this.bitmapCache = bitmapCache;
    }

    /**
     * Only removes the drawables; the cells keep their holders, and the next createView for a
     * position loads an image again.
     */
    public void clearImages() {
        for (View itemView : itemViews) {
            CommodityViewHolder holder = (CommodityViewHolder) itemView.getTag();
            if (holder != null) {
                holder.imageView.setImageDrawable(null);
            }
        }
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        CommodityViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.view_item_commodity, parent, false);
            holder = new CommodityViewHolder();
            viewHolders.add(holder);
            holder.imageView = (ImageView) convertView.findViewById(R.id
                    .imvCommodity);
            holder.hintView = (ImageView) convertView.findViewById(R.id.ivHint);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.descriptionView = (TextView) convertView
                    .findViewById(R.id.tvDescription);
            holder.arView = (ImageView) convertView.findViewById(R.id.imvAr);
            // Two columns share the screen width minus three 30 dp gaps, at a 285:200 ratio; for a
            // 1080 px screen where 30 dp is 90 px, width is (1080 - 270) / 2 = 405 and height is
            // (int) (405 * 200 / 285f) = 284.
            final int width = (int) ((DisplayUtil.getScreenWidth(context) - DisplayUtil.dpToPx(30.0f, context) * 3) / 2.0f);
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            params.width = width;
            params.height = (int) (width * 200 / 285f);
            holder.imageView.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (CommodityViewHolder) convertView.getTag();
        }
        itemViews.add(convertView);

        final Commodity commodity = (Commodity) getItem(position);
        // Saved so refreshImage can find this cell when the commodity's bitmap arrives in the
        // cache.
        holder.commodityId = commodity.getCommodityId();
        holder.nameView.setText(commodity.getName());
        holder.descriptionView.setText(commodity.getDescription());
        Bitmap hintBitmap = null;
        // Bought, or all four pieces collected, shows the finished picture; some pieces show the
        // cached composite, falling back to the off picture plus a cache request; no pieces shows
        // the off picture. Only the partial case sets the piece hint.
        if (commodity.isBought() || bitmapCache.getPieceCount(commodity.getCommodityId()) == 4) {
            String url = commodity.getPictureOn();
            AppComponents.getImageLoader().loadImage(url, holder.imageView);
        } else if (bitmapCache.getPieceCount(commodity.getCommodityId()) != 0) {
            Bitmap bitmap = bitmapCache.getBitmap(commodity.getCommodityId());
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            } else {
                String url = commodity.getPictureOff();
                AppComponents.getImageLoader().loadImage(url, holder.imageView);
                // Once the cache holds the bitmap, a call to refreshImage with this id replaces
                // the off picture.
                bitmapCache.requestBitmap(commodity);
            }
            hintBitmap = AppComponents.getImageLoader().loadBitmap(this.context, R.drawable
                    .icon_commodity_piece_hint);
        } else {
            String url = commodity.getPictureOff();
            AppComponents.getImageLoader().loadImage(url, holder.imageView);
        }

        // A type hint replaces the piece hint when both apply, because these checks run after it.
        if (commodity.isNormalType()) {
            hintBitmap = AppComponents.getImageLoader().loadBitmap(this.context, R.drawable
                    .icon_commodity_unsaleable_hint);
        } else if (commodity.isSpecialType()) {
            hintBitmap = AppComponents.getImageLoader().loadBitmap(this.context, R.drawable
                    .icon_commodity_discount);
        }

        // Both branches set the hint, so a recycled cell never keeps the previous commodity's
        // badge.
        if (hintBitmap != null) {
            holder.hintView.setImageBitmap(hintBitmap);
        } else {
            holder.hintView.setImageBitmap(null);
        }

        holder.arView.setImageBitmap(null);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // only the owner (or an unspecified owner) may open the buy dialog
                if (ownerId != 0 && ownerId != AppComponents.getAccountManager().getUserId()) {
                    return;
                }

                if (AppComponents.getAccountManager().isVisitor()) {
                    ShareReport.reportEvent(CommodityAdapter.this.context, "Visitor_Version", "成就页点击海洋宝贝");
                } else {
                    ShareReport.reportEvent(context, "My_Collection", "点击成就动物");
                }
                if (commodity.isSpecialType()) {
                    ShareReport.reportEvent(CommodityAdapter.this.context, "My_Collection", "特价成就点击");
                }

                // The parent's context is cast to Activity, so the list must sit in an Activity or
                // the click throws ClassCastException.
                Activity activity = (Activity) context;
                if (commodity.getCommodityId() == 247260945455118l) {
                    ShareReport.reportEvent(CommodityAdapter.this.context, "My_Collection", "潜水员点击");
                }
                // The data source must be a CommodityListRequest for this cast. An exchange posts
                // ExchangeCommodity on the default EventBus, and dismissing the alert stops any
                // exchange sound.
                BuyCommodityAlert.show(activity, commodity,
                        bitmapCache.getPieceCount(commodity.getCommodityId()), ((CommodityListRequest) dataSource).getTips(),
                        bitmapCache, new BuyCommodityAlert.BuyListener() {
                            @Override
                            public void onExchanged(ExpInfo info) {
                                EventBus.getDefault().post(new EnumValue(AchievementManager.ExpEventType.ExchangeCommodity));
                            }
                        }, new BuyCommodityAlert.DismissListener() {
                            @Override
                            public void onDismiss() {
                                stopPlayer();
                            }
                        });

                // this commodity plays a sound when its dialog opens
                if(commodity.getCommodityId() == 225452485672964L) {
                    playExchangeSound();
                }
            }
        });

        return convertView;
    }

    /**
     * Does nothing until the bitmap is cached. Every holder with a matching id is updated, as a
     * row that scrolled away and back may leave a stale holder with the id.
     */
    public void refreshImage(long commodityId) {
        Bitmap bitmap = bitmapCache.getBitmap(commodityId);
        if (bitmap == null) {
            return;
        }

        for (CommodityViewHolder holder : viewHolders) {
            if (holder.commodityId == commodityId) {
                holder.imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Acts only while playing; once the completion listener has released the player, isPlaying is
     * false and this does nothing.
     */
    private void stopPlayer() {
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }
    }

    private void playExchangeSound() {
        // Stops a second tap from creating an overlapping player. MediaPlayer.create returns null
        // on failure, in which case nothing plays and isPlaying stays false.
        if (isPlaying) {
            return;
        }
        mediaPlayer = MediaPlayer.create(context, R.raw.ipad_exchange);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer
                    .OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing here and clearing both fields lets the next tap create a fresh
                    // player.
                    mp.release();
                    mediaPlayer = null;
                    isPlaying = false;
                }
            });
            mediaPlayer.start();
            isPlaying = true;
        }
    }

    private static class CommodityViewHolder {
        private long commodityId;
        private ImageView imageView;
        private ImageView hintView;
        private ImageView arView;
        private TextView nameView;
        private TextView descriptionView;
    }
}
