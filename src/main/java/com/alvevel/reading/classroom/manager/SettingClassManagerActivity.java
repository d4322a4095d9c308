/*
 * Shows a group's managers as a four-column grid of avatars, followed by add and remove cells.
 * start passes the group and the current manager list; initData substitutes an empty list for null
 * and trims the list to five. Tapping an avatar opens that user's detail page. Tapping an add or
 * remove cell opens SelectAdminActivity with request code 1000, and onActivityResult swaps in the
 * returned list and redraws the grid.
 */
package com.alvevel.reading.classroom.manager;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.BindView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;

import java.util.ArrayList;

public class SettingClassManagerActivity extends BaseActivity {

    public static void start(Activity activity, GroupInfo group, ArrayList<UserInfo> adminList) {
        // Records a routing history entry for this screen's path before launching.
        Router.getInstance().addHistory(new Pair<String, String>(SettingClassManagerActivity.class.getName(), "/im/group/admin/setting"));
        Intent intent = new Intent(activity, SettingClassManagerActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("admin_list", adminList);
        // Plain startActivity, so the caller gets no result back.
        activity.startActivity(intent);
    }

    @BindView(R.id.img_bg)
    ImageView imgBg;

    @BindView(R.id.img_decoration)
    ImageView imgDecoration;

    @BindView(R.id.gridview)
    GridView gridview;

    private GroupInfo group;
    private ArrayList<UserInfo> adminList;
    private AvatarGridAdapter adapter;
    @Override
    protected boolean initData() {
        group = (GroupInfo) getIntent().getSerializableExtra("group");
        adminList = (ArrayList<UserInfo>) getIntent().getSerializableExtra("admin_list");
        // A null extra becomes an empty list, so the adapter's size checks never see null.
        if (adminList == null) {
            adminList = new ArrayList<>();
        }
        // Keeps a copy of the first five; e.g. seven managers become five.
        if (adminList.size() > 5) {
            adminList = new ArrayList<>(adminList.subList(0, 5));
        }
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting_manager;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected void initViews() {
        AppComponents.getImageLoader().loadResource(R.drawable.setting_manager_bg, imgBg);
        AppComponents.getImageLoader().displayResource(R.drawable.setting_manager_decoration, imgDecoration);

        adapter = new AvatarGridAdapter();
        gridview.setAdapter(adapter);
        // 18dp spacing both between columns and between rows.
        int margin = DisplayUtil.dpToPx(18f, this);
        gridview.setHorizontalSpacing(margin);
        gridview.setVerticalSpacing(margin);
        gridview.setNumColumns(4);
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1000 with RESULT_OK replaces the list; a cancelled return keeps the current
        // one.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            adminList = (ArrayList<UserInfo>) data.getSerializableExtra("admin_list");
            adapter.notifyDataSetChanged();
        }
    }

    public class AvatarGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Five managers give 5 avatars plus a remove cell, 6 in all. None gives a single add
            // cell. Otherwise the count is the avatars plus an add and a remove cell; e.g. 2 gives
            // 4.
            if (adminList.size() == 5) {
                return 6;
            } else if (adminList.size() == 0) {
                return 1;
            } else {
                return adminList.size() + 2;
            }
        }

        @Override
        public Object getItem(int i) {
            // Items are just positions; getView reads adminList directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Cells are square, with side (window width − 78dp) / 4. For example, a 1080px
                // window at 3x density gives (1080 − 234) / 4 = 211px with integer division.
                view = new ImageView(SettingClassManagerActivity.this);
                int imageWidth = (DisplayUtil.getWindowWidth(SettingClassManagerActivity.this) - DisplayUtil.dpToPx(78f, SettingClassManagerActivity.this)) / 4;
                view.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
            }
            // Positions below the list size are avatars. The listener is set on every bind because
            // a recycled view can switch between avatar and icon cells.
            if (position < adminList.size()) {
                AppComponents.getImageLoader().loadImage(adminList.get(position).getAvatar(), (ImageView) view, R.drawable.default_avatar);
                view.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View view) {
                        ClickTracker.reportClick(view);
                        // Reads adminList at click time using the captured position.
                        ReadUserDetailActivity.openRoute(SettingClassManagerActivity.this, adminList.get(position).getId());
                    }
                });
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View view) {
                        ClickTracker.reportClick(view);
                        // Add and remove cells both open the same selection screen; 1000 is the
                        // code onActivityResult matches.
                        SelectAdminActivity.start(SettingClassManagerActivity.this,adminList,group,1000);
                    }
                });
                // The cell right after the avatars adds managers unless the list is full; the next one removes
                if (position == adminList.size()) {
                    // With five managers, position 5 is the last cell, so it gets the remove icon
                    // instead of add. With 2 managers, cell 2 is add and cell 3 is remove.
                    if (position == 5) {
                        AppComponents.getImageLoader().loadResource(R.drawable.icon_delete_manager, (ImageView) view);
                    } else {
                        AppComponents.getImageLoader().loadResource(R.drawable.icon_add_class_manager, (ImageView) view);
                    }
                } else {
                    AppComponents.getImageLoader().loadResource(R.drawable.icon_delete_manager, (ImageView) view);
                }
            }
            return view;
        }
    }
}
