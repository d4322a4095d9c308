/*
 * A row that previews a group's managers. The host inflates it, calls setData with the manager
 * list, and may register an ItemClickListener through setOnItemClick. setData sets a count text
 * and fills up to three avatar slots with an avatar, an add icon or nothing, depending on the list
 * size and on whether the screen is at least 360dp wide. A boolean stored in the app prefs under
 * "clickgroupmanager" records the first tap. That flag picks textSetting's colour at inflation,
 * and the click handler sets it and switches the colour at once.
 */
package com.alvevel.reading.classroom.manager;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

import java.util.List;

public class GroupAdminItemsView extends ConstraintLayout {

    /**
     * Filled by ButterKnife.bind in onFinishInflate. These fields are null until inflation
     * finishes, so setData must not run before then.
     */
    @BindView(R.id.text_setting)
    TextView textSetting;

    @BindView(R.id.img_avator1)
    ImageView imgAvator1;

    @BindView(R.id.img_avator2)
    ImageView imgAvator2;

    @BindView(R.id.img_avator3)
    ImageView imgAvator3;

    @BindView(R.id.text_count)
    TextView textCount;

    /**
     * Set by setOnItemClick and may stay null; the click handler checks it before calling.
     */
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick();
    }

    public GroupAdminItemsView(Context context) {
        super(context);
    }

    public GroupAdminItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupAdminItemsView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must happen here, once the child views exist and before textSetting is coloured
        // below.
        ButterKnife.bind(this);

        // If the prefs flag was never written, the text is main_yellow; after the first tap it is
        // text_color_33.
        if (getHasClick()) {
            textSetting.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_33));
        } else {
            textSetting.setTextColor(ContextCompat.getColor(getContext(), R.color.main_yellow));
        }
    }

    public void setData(List<UserInfo> items) {
        if (items == null) {
            return;
        }

        // The format argument is the list size, so 3 managers format the string with 3.
        textCount.setText(getContext().getString(R.string.class_manager_count, items.size()));

        // The first slot shows the first manager's avatar, or the add icon when the list is empty.
        if (items.size() > 0) {
            AppComponents.getImageLoader().loadImage(items.get(0).getAvatar(), imgAvator1, R.drawable.default_avatar);
        } else {
            AppComponents.getImageLoader().loadResource(R.drawable.icon_group_manager_add, imgAvator1);
        }

        // Screens narrower than 360dp show fewer avatars
        if (DisplayUtil.pxToDp(DisplayUtil.getScreenWidth(getContext()), getContext()) < 360) {
            // On narrow screens the second slot shows an avatar only from five managers up. For
            // example, with 3 managers it shows the add icon.
            if (items.size() < 5) {
                AppComponents.getImageLoader().loadResource(R.drawable.icon_group_manager_add, imgAvator2);
            } else {
                AppComponents.getImageLoader().loadImage(items.get(1).getAvatar(), imgAvator2, R.drawable.default_avatar);
            }
        } else {
            // On wide screens the second slot shows: two or more managers, the second avatar;
            // exactly one, the add icon; none, cleared.
            if (items.size() > 1) {
                AppComponents.getImageLoader().loadImage(items.get(1).getAvatar(), imgAvator2, R.drawable.default_avatar);
            } else if (items.size() == 1) {
                AppComponents.getImageLoader().loadResource(R.drawable.icon_group_manager_add, imgAvator2);
            } else {
                imgAvator2.setImageBitmap(null);
            }
        }


        // The third slot is used only on wide screens. Five or more managers show the third
        // avatar, 2 to 4 show the add icon, and fewer are cleared; e.g. 3 gives the add icon.
        // Narrow screens always clear it.
        if (DisplayUtil.pxToDp(DisplayUtil.getScreenWidth(getContext()), getContext()) >=360) {
            if (items.size() >= 5) {
                AppComponents.getImageLoader().loadImage(items.get(2).getAvatar(), imgAvator3, R.drawable.default_avatar);
            } else if (items.size() >= 2) {
                AppComponents.getImageLoader().loadResource(R.drawable.icon_group_manager_add, imgAvator3);
            } else {
                imgAvator3.setImageBitmap(null);
            }
        } else {
            imgAvator3.setImageBitmap(null);
        }

        // Each setData call replaces the listener. No click handling is attached until setData
        // runs with a non-null list.
        setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // The flag is written before recolouring so that later inflations also start with
                // text_color_33.
                markAsClicked();
                textSetting.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_33));
                if (itemClickListener != null) {
                    itemClickListener.onItemClick();
                }
            }
        });
    }

    /**
     * Returns false when the key has never been written.
     */
    private boolean getHasClick() {
        return AppComponents.getPrefs().getBoolean("clickgroupmanager", false);
    }

    private void markAsClicked() {
        AppComponents.getPrefs().edit().putBoolean("clickgroupmanager", true).apply();
    }

    /**
     * The click handler reads the field at click time, so this can be called before or after
     * setData.
     */
    public void setOnItemClick(ItemClickListener l) {
        itemClickListener = l;
    }
}
