/*
 * Binds HomeActivity's view fields to views found by id under a source view and wires five click
 * handlers to activity methods. unbind then reverses all of it. The constructor fills the target's
 * fields, so those fields must not be private. The five clickable views are kept in this object so
 * that unbind can detach their listeners. Once unbind has run, target is null and a second call
 * throws.
 */
package com.alvevel.reading.app.home.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.ObservableScrollView;
import cn.obvalia.talk.ui.widget.RedPointNumberView;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.InteractImageView;
import com.alvevel.ui.widgets.NameWithVipTextView;

public class HomeActivity_ViewBinding<T extends HomeActivity> implements Unbinder {
    /**
     * Non-null from construction until unbind. Both the click listeners and unbind read it.
     */
    protected T target;

    /**
     * Kept only so unbind can remove the listener set on this view.
     */
    private View pictureBookClickView;

    private View growupClickView;

    private View discoveryClickView;

    private View albumClickView;

    private View songClickView;

    @UiThread
    public HomeActivity_ViewBinding(final T target, View source) {
        this.target = target;
        // Each required lookup throws if the id is missing or the view has the wrong type. The
        // quoted text names the field in that error.
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", NameWithVipTextView.class);
        target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
        target.tvFlower = Utils.findRequiredViewAsType(source, R.id.tvFlower, "field 'tvFlower'", TextView.class);
        target.tvScholar = Utils.findRequiredViewAsType(source, R.id.tvScholar, "field 'tvScholar'", TextView.class);
        target.imvAvatar = Utils.findRequiredViewAsType(source, R.id.imvAvatar, "field 'imvAvatar'", ImageView.class);
        // Field imvV is bound to the view with id ivV.
        target.imvV = Utils.findRequiredViewAsType(source, R.id.ivV, "field 'imvV'", ImageView.class);
        target.imvMessage = Utils.findRequiredViewAsType(source, R.id.imvMsg, "field 'imvMessage'", InteractImageView.class);
        target.tvUnReadCount = Utils.findRequiredViewAsType(source, R.id.tvUnReadCount, "field 'tvUnReadCount'", RedPointNumberView.class);
        target.imvSearch = Utils.findRequiredViewAsType(source, R.id.imvSearch, "field 'imvSearch'", InteractImageView.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'mScrollView'", ObservableScrollView.class);
        target.imvBg = Utils.findRequiredViewAsType(source, R.id.imvBg, "field 'imvBg'", ImageView.class);
        // Each clickable view follows the same pattern: find it, cast it into its field, keep it
        // for unbind, then attach a listener that calls one activity method.
        View view;
        view = Utils.findRequiredView(source, R.id.img_picturebook, "field 'imgPictureBook' and method 'showPictureBookDetailActivity'");
        target.imgPictureBook = Utils.castView(view, R.id.img_picturebook, "field 'imgPictureBook'", InteractImageView.class);
        pictureBookClickView = view;
        // DebouncingOnClickListener drops rapid repeat clicks before calling doClick, so a double
        // tap opens one screen.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showPictureBookDetailActivity();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_growup, "field 'imgGrowup' and method 'showGrowup'");
        target.imgGrowup = Utils.castView(view, R.id.img_growup, "field 'imgGrowup'", InteractImageView.class);
        growupClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showGrowup();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_discovery, "field 'imgDiscovery' and method 'showDiscoveryActivity'");
        // Typed as HomeDiscoverImageView, so the activity can start and stop its shake.
        target.imgDiscovery = Utils.castView(view, R.id.img_discovery, "field 'imgDiscovery'", HomeDiscoverImageView.class);
        discoveryClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showDiscoveryActivity();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_album, "field 'imgAlbum' and method 'showAlbumActivity'");
        target.imgAlbum = Utils.castView(view, R.id.img_album, "field 'imgAlbum'", InteractImageView.class);
        albumClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showAlbumActivity();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_song, "field 'imgSong' and method 'gotoSong'");
        target.imgSong = Utils.castView(view, R.id.img_song, "field 'imgSong'", InteractImageView.class);
        songClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.gotoSong();
            }
        });
        target.tvClassNotice = Utils.findRequiredViewAsType(source, R.id.tvClassNotice, "field 'tvClassNotice'", TextView.class);
        target.vgNoticeHead = Utils.findRequiredViewAsType(source, R.id.vgNoticeHead, "field 'vgNoticeHead'", HomeNoticeHead.class);
        target.vgMessageHead = Utils.findRequiredViewAsType(source, R.id.vgMessageHead, "field 'vgMessageHead'", HomeMessageHead.class);
        target.mViewStub = Utils.findRequiredViewAsType(source, R.id.viewStub, "field 'mViewStub'", ViewStub.class);
        target.vgCheckin = Utils.findRequiredViewAsType(source, R.id.vgCheckin, "field 'vgCheckin'", HomeCheckinView.class);
        // The AnimViewGroup that the activity starts with begin and feeds scroll events to.
        target.vgAnim = Utils.findRequiredViewAsType(source, R.id.vgAnim, "field 'vgAnim'", AnimViewGroup.class);
        // Typed as HomeGuideImageView rather than a plain image view.
        target.imvFreshGuide = Utils.findRequiredViewAsType(source, R.id.img_fresh_guide, "field 'imvFreshGuide'", HomeGuideImageView.class);

    }

    /**
     * Callers must invoke this at most once per binding.
     */
    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A null target marks a binding that has already been cleared, so a repeated call fails
        // here instead of hitting null views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing each field releases the activity's references to the views.
        target.tvName = null;
        target.tvCount = null;
        target.tvFlower = null;
        target.tvScholar = null;
        target.imvAvatar = null;
        target.imvV = null;
        target.imvMessage = null;
        target.tvUnReadCount = null;
        target.imvSearch = null;
        target.mScrollView = null;
        target.imvBg = null;
        target.imgPictureBook = null;
        target.imgGrowup = null;
        target.imgDiscovery = null;
        target.imgAlbum = null;
        target.imgSong = null;
        target.tvClassNotice = null;
        target.vgNoticeHead = null;
        target.vgMessageHead = null;
        target.mViewStub = null;
        target.vgCheckin = null;
        target.vgAnim = null;
        target.imvFreshGuide = null;

        // Removing the listeners drops their references to the target, which the anonymous
        // listeners capture.
        pictureBookClickView.setOnClickListener(null);
        pictureBookClickView = null;
        growupClickView.setOnClickListener(null);
        growupClickView = null;
        discoveryClickView.setOnClickListener(null);
        discoveryClickView = null;
        albumClickView.setOnClickListener(null);
        albumClickView = null;
        songClickView.setOnClickListener(null);
        songClickView = null;
        // Nulled last so the guard at the top catches any later call.
        this.target = null;
    }
}
