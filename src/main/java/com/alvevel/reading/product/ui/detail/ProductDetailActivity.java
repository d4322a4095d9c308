/*
 * Shows one product's detail screen: a header describing the product, a comment list below it, and
 * nav-bar buttons for sharing and for collecting the product into the playlist. The product id
 * arrives in the intent; it starts an asynchronous detail load and keys a CommentList that this
 * activity listens to. The load callback and list refreshes both feed refreshHeader. Comment
 * sending, deleting and reply state come from CommentInputActivity, and this class supplies the
 * target id and keeps the local list and count in step. EventBus events on the main thread update
 * the play count, collect state and share reporting, and achievement rewards wait until the
 * activity is started.
 */
package com.alvevel.reading.product.ui.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.CommentInputActivity;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.CommentApi;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.book.ShareType;
import com.alvevel.reading.product.picturebook.CommentList;
import com.alvevel.reading.product.picturebook.ProductDetailLoader;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.productaudioplay.model.PlaylistApi;
import com.alvevel.reading.util.ActivityUtils;
import com.alvevel.reading.vip.model.VipStatus;

public class ProductDetailActivity extends CommentInputActivity implements ShareHelper.ShareListener, ShareBuilder.ShareCallback, AchievementManager.DeltaListener {
    /**
     * Zero means no id was supplied, and initData refuses to start in that case.
     */
    private long productId;

    private TextView promptView;

    /**
     * Null until the detail load callback sets it.
     */
    private ProductInfo product;
    private CommentList commentList;

    private VipStatus productExtra;
    private ProductDetailHeader headerView;

    /**
     * Set when an achievement delta arrives while the activity is stopped; consumed by onStart.
     */
    private boolean achievementPending;

    /**
     * Opens the screen through the router path that carries the id. Does nothing when the context
     * cannot be resolved to an activity.
     */
    public static void startDetail(Context context, long productId) {
        Activity activity = ActivityUtils.findActivity(context);
        if (activity == null) {
            return;
        }

        Router.getInstance().open(activity, String.format("/picturebook/product/detail/%d", productId));
    }

    /**
     * Starts the activity directly, with the id under the product_id extra that initData reads. A
     * page-entry event is reported first.
     */
    public static void openDetailRoute(Context activity, long productId) {
        ShareReport.reportEvent(activity, "Detail_Page", "页面进入");
        Intent intent = new Intent(activity, ProductDetailActivity.class);
        intent.putExtra("product_id", productId);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // A missing extra yields the default 0, which is treated as invalid and makes initData
        // return false.
        productId = getIntent().getLongExtra("product_id", 0);
        if (productId == 0) {
            return false;
        }
        // Starts the asynchronous detail load before the views exist. Drawing the header and
        // setting up the collect button wait for its callback.
        uploadRecordedAudio();

        replyComment = null;
        // Type 1 is used both to key the CommentList and as the bussType in the delete and send
        // requests.
        replyTargetType = 1;
        commentList = new CommentList(productId, replyTargetType);
        // This activity is registered as a listener on the list here, and onDestroy removes it.
        commentList.registerListener(this);

        return true;
    }

    @Override
    protected void getViews() {
        super.getViews();
        promptView = (TextView) findViewById(R.id.tvPrompt);
    }

    @Override
    protected void initViews() {
        super.initViews();
        ImageView rightImageView = (ImageView) findViewById(R.id.ivRight);
        mNavBar.setLeftText(getResources().getString(R.string.read_product_detail));
        mNavBar.setRightImageResource(R.drawable.icon_share_right);
        promptView.setVisibility(View.GONE);
        promptView.setText(getString(R.string.podcast_not_exists));

        headerView = new ProductDetailHeader(this);
        // The product may still be null here, in which case nothing is drawn into the header until
        // the load finishes.
        refreshHeader();

        commentListView.initialize();
        // The header is added before bindAdapter attaches the adapter. Header rows shift item
        // positions, which the click handlers undo by subtracting 2.
        commentListView.getRefreshableView().addHeaderView(headerView.getView());

        CommentListAdapter adapter = new CommentListAdapter(this, commentList);
        commentListView.bindAdapter(commentList, adapter);

        // Starts loading the comments.
        commentList.refresh();

        rightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Sharing needs the loaded product and its book, so taps made before the detail
                // load finishes are ignored.
                if (product == null || product.getBook() == null) {
                    return;
                }

                ShareBuilder share = new ShareBuilder(ProductDetailActivity.this);
                String shareTip = getString(R.string.share_circle_tip);
                String socialContent = getString(R.string.share_content_picture_book);
                String title;
                // The owner and visitors get different titles: the owner's title uses only the
                // book title, while a visitor's title also names the author.
                if (product.getUid() == AppComponents.getAccountManager().getUserId()) {
                    title = getString(R.string.share_title_my_product_detail, product.getBook().getTitle());
                } else {
                    title = getString(R.string.share_title_others_product_detail, product.getAuthor().getName(), product.getBook().getTitle());
                }
                // Fully qualified because the imported ShareHelper is a different class. This
                // activity is passed as both the share listener and the share callback.
                cn.obvalia.talk.ui.utils.share.ShareHelper.shareProduct(share, shareTip, product, false, true, title, socialContent, ProductDetailActivity.this, ProductDetailActivity.this, ShareConfig.SharePlatform.kAll);
            }
        });
    }

    /**
     * Shows the nav bar's second right icon as a collect toggle for the loaded product and wires
     * its click. It dereferences product, so it is called only from the load callback and the
     * collect-change event.
     */
    private void clearReplyTo() {
        final ImageView rightImageView = (ImageView) mNavBar.findViewById(R.id.ivRight2);
        // The icon reflects the current collect flag; for example, a collected product shows the
        // collected icon.
        rightImageView.setImageResource(product.isCollect() ? R.drawable.icon_collected : R.drawable.icon_collect);
        rightImageView.setVisibility(View.VISIBLE);

        final PlaylistApi.CollectResultListener listener = new PlaylistApi.CollectResultListener() {
            @Override
            public void onResult(boolean collect) {
                // Only the icon changes here; product.isCollect() is updated by the kCollectChange
                // branch in onEventMainThread.
                int iconResId = collect ? R.drawable.icon_collected : R.drawable.icon_collect;
                rightImageView.setImageResource(iconResId);

            }

            @Override
            public void onFailed(String error) {
                ToastUtil.show(error);
            }
        };

        rightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Requests the opposite of the current flag, so each tap toggles the collect
                // state.
                final boolean collect = !product.isCollect();
                PlaylistApi.setProductInPlaylist(product, collect, listener);
            }
        });
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        commentListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @AutoClick
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClickTracker.reportItemClick(parent,view,position);
                // the first two rows are list headers
                if (position < 2) {
                    return;
                }
                ShareReport.reportEvent(ProductDetailActivity.this, "Detail_Page", "点回复");
                // Position 2 maps to comment 0 and position 5 to comment 3. The chosen comment
                // becomes the reply target.
                showReplyTo((PodcastComment) commentList.itemAt(position - 2));
            }
        });


        commentListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false for header rows, or before the product loads, leaves the press
                // unhandled.
                if (product == null || position < 2) {
                    return false;
                }

                final PodcastComment comment = (PodcastComment) commentList.itemAt(position - 2);
                long uid = AppComponents.getAccountManager().getUserId();
                // Only the comment's author or the product's owner gets the delete menu.
                if (comment.getUid() == uid || product.getUid() == uid) {
                    showCommentMenu(comment);
                }
                // Returns true for every comment row, so the long press is consumed even when no
                // menu opens.
                return true;
            }
        });

        headerView.setReplyListener(new ProductDetailHeader.ReplyClickListener() {
            @Override
            public void onReplyClick() {
                DisplayUtil.showSoftInput(inputView, ProductDetailActivity.this);
            }
        });

        inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    ShareReport.reportEvent(ProductDetailActivity.this,"Detail_Page","点文字评论");
                }
            }
        });
    }

    private void showCommentMenu(final PodcastComment comment) {
        ArrayList<XCEditSheet.EditItem> sheetItems = new ArrayList<>();
        // Code 1 is the only item in the menu and is matched below as delete.
        sheetItems.add(new XCEditSheet.EditItem(1, getString(R.string.delete)));
        XCEditSheet.show(this, null, sheetItems, new XCEditSheet.OnEditItemSelectedListener() {
            @Override
            public void onEditItemSelected(int menuCode) {
                if (1 == menuCode) {
                    // Given the long-press check, a comment not written by the user can only be
                    // deleted by the product owner, and that case is reported separately.
                    if(comment.getUid()!= AppComponents.getAccountManager().getUserId()){
                        ShareReport.reportEvent(ProductDetailActivity.this,"Detail_Page","删除他人评论");
                    }
                    // Accounts that still need a phone number are sent to registration instead of
                    // deleting.
                    if (AppComponents.getAccountManager().needsPhoneNumber()) {
                        InputPhoneNumberActivity.openRegisterFromContext(ProductDetailActivity.this);
                    } else {
                        // The comment's source id is what gets sent for deletion. On success, the
                        // local list is updated through onCommentDeleted.
                        deleteComment(replyTargetType, getReplyTargetId(), comment.getSourceId(),
                                new CommentApi.CommentActionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        onCommentDeleted(comment);
                                    }

                                    @Override
                                    public void onFailure(String reason) {
                                        ToastUtil.showMessage(reason);
                                    }
                                }
                        );
                    }
                }
            }
        });
    }

    /**
     * Loads the product detail and its VIP status. On success it stores both, redraws the header
     * and sets up the collect button; on failure it only shows the reason.
     */
    private void uploadRecordedAudio() {
        ProductDetailLoader.loadDetail(productId, new ProductDetailLoader.DetailCallback() {
            @Override
            public void onDetailLoaded(ProductInfo product, VipStatus extra) {
                productExtra = extra;
                ProductDetailActivity.this.product = product;
                refreshHeader();
                clearReplyTo();
            }

            @Override
            public void onDetailFailed(String reason) {
                ToastUtil.showMessage(reason);
            }
        });
    }

    /**
     * Comment requests from this screen target the product id.
     */
    @Override
    protected long getReplyTargetId() {
        return productId;
    }

    /**
     * The count and list change locally without a refetch, and then an update event is posted.
     */
    @Override
    protected void onCommentDeleted(PodcastComment comment) {
        commentList.decrementCount();
        commentList.removeItem(comment);
        postCommentListUpdate();
    }

    /**
     * Reports which kind of comment succeeded: a reply when a reply target is set, otherwise text
     * for input type 1 or voice for input type 2.
     */
    @Override
    protected void onCommentSent(PodcastComment comment) {
        if(replyComment != null){
            ShareReport.reportEvent(this,"Detail_Page","回复成功");
        } else if(inputType == 1){
            ShareReport.reportEvent(this, "Detail_Page","文字评论成功");
        } else if (inputType == 2){
            ShareReport.reportEvent(this, "Detail_Page","语音评论成功");
        }
        // The new comment is added to the local list and the count is bumped, mirroring
        // onCommentDeleted.
        commentList.incrementCount();
        commentList.addItem(comment);
        postCommentListUpdate();
    }

    /**
     * The target id always comes from getReplyTargetId, whatever bussId is passed in.
     */
    @Override
    protected void deleteComment(int bussType, long bussId, long commentId, CommentApi.CommentActionCallback callback) {
        CommentApi.deleteComment(bussType, getReplyTargetId(), commentId, callback);
    }

    @Override
    protected void sendCommentRequest(int bussType, long bussId, PodcastComment replyComment, String content,
                                      int audioMillis, String audioPath, CommentApi.CommentAddCallback callback) {
        // Uses the activity's replyComment field and getReplyTargetId() rather than the
        // replyComment and bussId parameters.
        CommentApi.addComment(bussType, getReplyTargetId(), this.replyComment,
                content, audioMillis, audioPath, callback);
    }

    /**
     * Only a successful share is reported to ProductManager, with the platform converted to its
     * share code.
     */
    @Override
    public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {
        if (success) {
            ProductManager.reportShare(product, ShareType.toPlatformCode(platform));
            ShareReport.reportEvent(this, "Share_Event", "作品详情页分享成功");
            ShareReport.reportShareSuccess(platform, "Detail_Page");
        }
    }

    @Override
    public void onShareClick(ShareConfig.SharePlatform platform) {
        ShareReport.reportEvent(this, "Share_Event", "作品详情页点击分享");
        ShareReport.reportShareClick(platform, "Detail_Page");
    }

    /**
     * Posts kUpdateCommentList with the product as payload on the default EventBus. Skipped while
     * no product is loaded.
     */
    private void postCommentListUpdate() {
        if (product == null) {
            return;
        }

        EnumValue enumValue = new EnumValue(ProductDetailEvent.kUpdateCommentList);
        enumValue.setValue(product);
        de.greenrobot.event.EventBus.getDefault().post(enumValue);
    }

    private void refreshHeader() {
        if (product != null && commentList != null) {
            // Stores the current comment count in the product through setTimeStamp before the
            // header reads it.
            product.setTimeStamp(commentList.getCommentCount());
        }

        // Called from initViews, the load callback and list refreshes, so it draws only once both
        // the header and the product exist.
        if (headerView == null || product == null) {
            return;
        }

        headerView.showProduct(product, productExtra);
    }

    /**
     * Each comment list refresh redraws the header so it picks up the new count.
     */
    @Override
    public void onListRefreshed() {
        super.onListRefreshed();
        refreshHeader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentList != null) {
            commentList.unregisterListener(this);
        }
    }

    /**
     * Each branch checks the event type. Where the event carries an id or a product, the branch
     * also checks that it matches this screen before acting.
     */
    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        Enum type = event.getType();
        if (type == ProductDetailEvent.kDeleteComment) {
            // A deleted product closes its own detail screen when the ids match.
            long productId = (long) event.getValue();
            if (productId == this.productId) {
                finish();
            }
        } else if (event.getType() == ProductManager.ProductEvent.ProductShare) {
            // After a product share, experience is fetched with this activity as the delta
            // listener.
            AchievementManager.getInstance().fetchExp(this);
        } else if (type == PalFishShareActivity.ShareEvent.ShareSuccess){
            ShareReport.reportEvent(this, "Share_Event", "作品详情页分享成功");
            ShareReport.reportEvent(this, "Share_Event", "作品详情页分享成功-站内");
            ShareReport.reportPalFishShareSuccess("Detail_Page");
        } else if (type == ProductManager.ProductEvent.ProductPlay) {
            ProductManager.ProductEventPayload payload = (ProductManager.ProductEventPayload) event.getValue();
            // The play count is bumped locally by one (for example, 41 becomes 42) and pushed to
            // the header instead of being refetched.
            if (product != null && payload.productId == productId) {
                long count = product.getPlayCount() + 1;
                product.setPlayCount(count);
                headerView.setPlayCount(product.getPlayCount());
            }
        } else if (type == PlaylistApi.CollectEvent.kCollectChange) {
            ProductInfo product = (ProductInfo) event.getValue();
            if (this.product == null || product == null) {
                return;
            }

            // A match needs both the same product id and the same product type.
            boolean match = this.product.getProductId() == product.getProductId()
                    && this.product.getProductType() == product.getProductType();
            if (match) {
                this.product.setCollect(product.isCollect());
                if (this.product.isCollect()) {
                    ToastUtil.showMessage(R.string.add_to_favorites_success);
                } else {
                    ToastUtil.showMessage(R.string.remove_from_favorites_success);
                }
                // Rebuilds the collect icon from the updated flag.
                clearReplyTo();
            }
        }
    }

    @Override
    public void onDismiss() {
        ShareReport.reportPalFishShareClick("Detail_Page");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows rewards that were held back while stopped, then clears the flag so they are shown
        // once.
        if (achievementPending) {
            AchievementManager.getInstance().showPendingRewards(this);
            achievementPending = false;
        }
    }

    /**
     * Shows rewards right away while the activity is not stopped. When stopped, it only records
     * whether the delta was non-zero, so a later zero delta clears an earlier pending one.
     */
    @Override
    public void onDelta(int delta) {
        if (!isStoped()) {
            AchievementManager.getInstance().showPendingRewards(this);
        } else {
            achievementPending = (delta != 0);
        }
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    protected void toggleInputMode() {
        super.toggleInputMode();
        // The voice-comment event is reported only when the record layout is GONE after the base
        // class has toggled the input mode.
        if (recordLayout.getVisibility() == View.GONE) {
            ShareReport.reportEvent(this, "Detail_Page", "点录语音评论");
        }
    }
}
