/*
 * Connects each view field of a MomentsAdapter.ViewHolder to the child view with the matching id
 * inside an inflated row, and later releases those references. The constructor looks up every id
 * under the given source view and stores it on the target holder. unbind() sets the same fields
 * back to null and forgets the target. A second unbind() call therefore throws.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.ui.widget.voice.VoiceSimpleControlView;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.CornerImageView;
import com.alvevel.ui.widgets.NameWithVipTextView;

/**
 * T may be ViewHolder or any subclass of it, so the same field assignments work for either.
 */
public class MomentsAdapter$ViewHolder_ViewBinding<T extends MomentsAdapter.ViewHolder> implements Unbinder {
  /**
   * Holds the bound holder until unbind(); null here marks the bindings as already cleared.
   */
  protected T target;

  @UiThread
  public MomentsAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredView fails at bind time if the row layout lacks this id, so every id listed here
    // must exist in the inflated layout; the quoted string names the field in that failure
    // message.
    target.vgAvatar = Utils.findRequiredView(source, R.id.vgAvatar, "field 'vgAvatar'");
    // The AsType variant also casts the found view to the given class and fails if the view has a
    // different type.
    target.pvAvatar = Utils.findRequiredViewAsType(source, R.id.pvAvatar, "field 'pvAvatar'", PictureView.class);
    target.imvFlag = Utils.findRequiredViewAsType(source, R.id.imvFlag, "field 'imvFlag'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", NameWithVipTextView.class);
    target.tvFollow = Utils.findRequiredViewAsType(source, R.id.tvFollow, "field 'tvFollow'", TextView.class);
    target.tvCreateTime = Utils.findRequiredViewAsType(source, R.id.tvCreateTime, "field 'tvCreateTime'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tvContent, "field 'tvContent'", TextView.class);
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
    target.vgPodcast = Utils.findRequiredView(source, R.id.vgPodcast, "field 'vgPodcast'");
    target.vgVideo = Utils.findRequiredView(source, R.id.vgVideo, "field 'vgVideo'");
    target.imvVideoPhoto = Utils.findRequiredViewAsType(source, R.id.imvVideoPhoto, "field 'imvVideoPhoto'", CornerImageView.class);
    target.imvPlay = Utils.findRequiredViewAsType(source, R.id.imvPlay, "field 'imvPlay'", ImageView.class);
    target.vgAudio = Utils.findRequiredView(source, R.id.vgAudio, "field 'vgAudio'");
    target.pvImage = Utils.findRequiredViewAsType(source, R.id.pvImage, "field 'pvImage'", PictureView.class);
    target.viewVoicePlay = Utils.findRequiredViewAsType(source, R.id.viewVoicePlay, "field 'viewVoicePlay'", VoiceSimpleControlView.class);
    target.tvMediaContent = Utils.findRequiredViewAsType(source, R.id.tvMediaContent, "field 'tvMediaContent'", TextView.class);
    target.lvPhotos = Utils.findRequiredViewAsType(source, R.id.lvPhotos, "field 'lvPhotos'", GridView.class);
    target.vgSocial = Utils.findRequiredView(source, R.id.vgSocial, "field 'vgSocial'");
    target.tvLikeCount = Utils.findRequiredViewAsType(source, R.id.tvLikeCount, "field 'tvLikeCount'", TextView.class);
    target.tvReplyCount = Utils.findRequiredViewAsType(source, R.id.tvReplyCount, "field 'tvReplyCount'", TextView.class);
    target.tvShare = Utils.findRequiredViewAsType(source, R.id.tvShare, "field 'tvShare'", TextView.class);
    target.vgRefresh = Utils.findRequiredView(source, R.id.vgRefresh, "field 'vgRefresh'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a double unbind, which would otherwise silently null fields on a holder that
    // is no longer bound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling each field drops the holder's references to the row's views.
    target.vgAvatar = null;
    target.pvAvatar = null;
    target.imvFlag = null;
    target.tvName = null;
    target.tvFollow = null;
    target.tvCreateTime = null;
    target.tvContent = null;
    target.divider = null;
    target.vgPodcast = null;
    target.vgVideo = null;
    target.imvVideoPhoto = null;
    target.imvPlay = null;
    target.vgAudio = null;
    target.pvImage = null;
    target.viewVoicePlay = null;
    target.tvMediaContent = null;
    target.lvPhotos = null;
    target.vgSocial = null;
    target.tvLikeCount = null;
    target.tvReplyCount = null;
    target.tvShare = null;
    target.vgRefresh = null;

    // Clearing the target is what makes any later unbind() hit the guard above.
    this.target = null;
  }
}
