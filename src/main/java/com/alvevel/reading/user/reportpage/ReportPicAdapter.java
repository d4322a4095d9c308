/*
 * Feeds a GridView of report pictures from a PictureAdapter, which supplies the count, the items
 * and which item is the add-picture slot. Each cell is a rounded square sized from the screen
 * width. The add slot shows an icon and forwards taps to onAddPicture, while a picture cell loads
 * its image and forwards taps on its delete button to onPictureDeleted. The adapter never changes
 * data itself; callers change the PictureAdapter and refresh the grid.
 */
package com.alvevel.reading.user.reportpage;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.image.ImageItem;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.picture.adapter.PictureAdapter;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.CornerImageView;

import java.io.File;

/**
 * 投诉图片适配器
 */
public class ReportPicAdapter extends BaseAdapter {

    /**
     * 图片管理器
     */
    private PictureAdapter pictureManager;

    /**
     * context
     */
    private Context context;

    /**
     * 图片操作回调
     */
    private PictureActionListener listener;

    /**
     * 构造方法
     *
     * @param context        用于加载布局的context
     * @param pictureManager 图片管理器
     * @param listener       图片操作回调
     */
    public ReportPicAdapter(Context context, PictureAdapter pictureManager,
                            PictureActionListener listener) {
        // The listener may be null; both click handlers check it before calling.
        this.pictureManager = pictureManager;
        this.context = context;
        this.listener = listener;
    }

    /**
     * 图片操作回调接口
     */
    public interface PictureActionListener {
        /**
         * 删除了图片
         *
         * @param imageItem 被删除的图片
         */
        void onPictureDeleted(ImageItem imageItem);

        /**
         * 添加图片
         */
        void onAddPicture();
    }

    /**
     * holder类
     */
    private class ViewHolder {
        CornerImageView photo;
        ImageView deleteButton;
    }

    @Override
    public int getCount() {
        return pictureManager.itemCount();
    }

    @Override
    public Object getItem(int position) {
        return pictureManager.getPicture(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when an earlier picture is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The corner radius and size depend only on the context, so they are set once, when
            // the cell is inflated.
            convertView = LayoutInflater.from(context).inflate(R.layout.report_pic_item, parent,
                    false);
            ViewHolder holder = new ViewHolder();
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.imvDelete);
            holder.photo = (CornerImageView) convertView.findViewById(R.id.imvPhoto);
            // The same pixel radius goes to all four corners; 10dp is 30px at density 3.
            int cornerDp = DisplayUtil.dpToPx(10, context);
            holder.photo.setCorner(cornerDp, cornerDp, cornerDp, cornerDp);
            sizePhotoView(holder.photo);
            convertView.setTag(holder);
        }
        final ImageItem item = (ImageItem) getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Cells are recycled between the add slot and pictures, so each branch sets the delete
        // button's visibility and listener and the photo's listener, clearing whatever the other
        // branch left.
        if (pictureManager.isAddButton(item)) {
            AppComponents.getImageLoader().setResource(R.drawable.icon_pic_add, holder.photo);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setOnClickListener(null);
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (listener != null) {
                        listener.onAddPicture();
                    }
                }
            });
        } else {
            String imgUrl;
            if (item.isLocal()) {
                imgUrl = Uri.fromFile(new File(item.getPath())).toString();
            } else {
                imgUrl = item.getPath();
            }
            AppComponents.getImageLoader().loadUrl(imgUrl, holder.photo);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // The handler captures this position's item, so a recycled cell reports the picture it
            // currently shows.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    if (listener != null) {
                        listener.onPictureDeleted(item);
                    }
                }
            });
            holder.photo.setOnClickListener(null);
        }
        return convertView;
    }

    public void sizePhotoView(ImageView imageView) {
        // Worked example: a 1080px-wide screen at density 3 gives 6dp = 18px and (1080 - 18 * 8) /
        // 3 = 312px; width and height both take that value, making the cell square.
        int pictureSize = DisplayUtil.dpToPx(6, context);
        pictureSize = (DisplayUtil.getScreenWidth(context) - pictureSize * 8) / 3;
        // The view already has layout params from being inflated with a parent; changing them and
        // setting them back applies the size.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = pictureSize;
        layoutParams.height = layoutParams.width;
        imageView.setLayoutParams(layoutParams);
    }
}
