/*
 * Shows a product's picture book pages in a listening flow, with per-page audio buttons, a
 * recorded score with stars, and an alternate set of share, favorite and read buttons. Static
 * starters open it either through the router or through an explicit intent that carries mode, ids
 * and a trial flag. Page and playback callbacks share the base class's viewPager, productManager,
 * product and readingMode. updateControls picks which controls show, onGuideConfirmed starts page
 * audio or posts autoAdvanceRunnable, and finished playback or that runnable calls showGuide to
 * move one page on. Read completion goes to productManager, whose callback posts a
 * ProductListenFinish event on EventBus.
 */
package com.alvevel.reading.product.ui.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.Params;
import cn.cydevex.route.Router;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WeChatHelper;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.LearnStatistics;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.ReadingStateManager;
import com.alvevel.reading.product.picturebook.BookPage;
import com.alvevel.reading.product.picturebook.DictionaryEvent;
import com.alvevel.reading.product.picturebook.EvaluationResult;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.product.ui.pages.widgets.AudioPlayButton;
import com.alvevel.reading.product.ui.pages.widgets.StarsView;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;
import com.alvevel.reading.productaudioplay.model.PlaylistApi;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;

/**
 * Acts as productManager's ReadFinishCallback (onReadFinished) and as the AudioStatusListener of
 * both audio buttons (onPlayFinished, onPlayClicked), so those callbacks tell the buttons apart by
 * view id.
 */
public class PictureBookPagesListeningActivity extends ReadingPagesBaseActivity implements ProductManager.ReadFinishCallback, AudioPlayButton.AudioStatusListener {
    private AudioPlayButton listenAudioButton;
    private StarsView starsView;
    private ViewGroup controlsLayout;
    private TextView readBookButton;
    private ImageView collectView;
    private ImageView shareView;
    private AudioPlayButton myAudioButton;
    /**
     * Shown instead of listenAudioButton when the current page has a record evaluation and
     * readingMode is 0.
     */
    private View listenWithScoreLayout;
    private HintTextView shareHintView;
    private ViewGroup buttonsLayout;
    private ImageView avatarView;
    private ImageView vipView;
    // Turns to the next page once nothing is playing.
    private final Runnable autoAdvanceRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is posted with a 3000 ms delay and removed only in onExit and when a
            // drag starts, so it can still fire after destruction; this check keeps it from
            // turning pages then.
            if (!PictureBookPagesListeningActivity.this.isDestroy()) {
                showGuide();
            }
        }
    };

    /**
     * The id is formatted straight into the path, so productId 42 opens
     * "/picturebook/product_official/42?" with an empty query.
     */
    public static void startOfficialProduct(Activity activity, long productId){
        Router.getInstance().open(activity, String.format("/picturebook/product_official/%d?", productId));
    }

    /**
     * Pauses the shared playlist player first so its audio does not overlap the book's audio, then
     * starts with mode 1 and the book id rather than a product id.
     */
    public static void startForBook(Activity activity, long bookId) {
        ShareReport.reportEvent(activity, "Book_Read", "页面进入");
        PlaylistPlayer.getInstance().pause();
        Intent intent = new Intent(activity, PictureBookPagesListeningActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("bookId", bookId);
        intent.putExtra("producType", 1);
        activity.startActivity(intent);
    }

    /**
     * Type goes into the query and the request code and trial flag ride along as Params, so
     * productId 7 with type 2 opens "/picturebook/product/7?product_type=2".
     */
    public static void launchProduct(Activity activity, long productId, int productType, boolean isTrial, int requestCode){
        Params presents = new Params();
        presents.put("request_code", requestCode);
        presents.put("is_trail", isTrial);
        Router.getInstance().open(activity, String.format("/picturebook/product/%d?product_type=%d", productId, productType), presents);
    }

    /**
     * Only a positive requestCode uses startActivityForResult; 0 or a negative value starts the
     * screen without expecting a result.
     */
    public static void startProductActivity(Activity activity, long productId, int productType, boolean isTrial, int requestCode) {
        ShareReport.reportEvent(activity, "Book_Read", "页面进入");
        PlaylistPlayer.getInstance().pause();
        Intent intent = new Intent(activity, PictureBookPagesListeningActivity.class);
        intent.putExtra("mode", 0);
        intent.putExtra("productId", productId);
        intent.putExtra("producType", productType);
        intent.putExtra("isTrial", isTrial);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected boolean initData() {
        // The base result is ignored and true is always returned.
        super.initData();
        return true;
    }

    @Override
    protected void getViews() {
        super.getViews();
        listenAudioButton = (AudioPlayButton) findViewById(R.id.btnAudioListen);
        listenWithScoreLayout = findViewById(R.id.vgListenAudioWithScore);
        myAudioButton = (AudioPlayButton) findViewById(R.id.btnAudioListenMy);
        starsView = (StarsView) findViewById(R.id.listenStarView);
        controlsLayout = (ViewGroup) findViewById(R.id.vgListenControls);
        buttonsLayout = (ViewGroup) findViewById(R.id.vgListenButtons);
        readBookButton = (TextView) findViewById(R.id.btnReadPictureBook);
        avatarView = (ImageView) findViewById(R.id.imvAvatar);
        shareView = (ImageView) findViewById(R.id.imvShare);
        collectView = (ImageView) findViewById(R.id.imvCollect);
        shareHintView = (HintTextView) findViewById(R.id.tvShareHint);
        vipView = (ImageView) findViewById(R.id.imvVip);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Frames for the small play animation; the third frame is also passed as
        // setFrameDrawables' second argument.
        int[] aniDrawableIds = new int[]{
                R.drawable.icon_read_audio_play_small_1,
                R.drawable.icon_read_audio_play_small_2,
                R.drawable.icon_read_audio_play_small_3
        };

        // Positions are given in dp and converted to pixels, so on a screen with density 2 the
        // icon centre x of 20 dp becomes 40 px.
        final int audioCenterX = DisplayUtil.dpToPx(20, this);
        final int audioCenterY = DisplayUtil.dpToPx(18, this);
        final int textX = DisplayUtil.dpToPx(38, this);
        final int textY = DisplayUtil.dpToPx(24, this);
        myAudioButton.setFrameDrawables(aniDrawableIds, R.drawable.icon_read_audio_play_small_3);
        myAudioButton.setIconCenter(audioCenterX, audioCenterY);
        myAudioButton.setText(getString(R.string.read_my_audio));
        myAudioButton.setTextPosition(textX, textY);
        int color = getResources().getColor(R.color.dark_green);
        myAudioButton.setTextColor(color);

        readBookButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // In trial mode the button leads to registration and onExit stops both audio
                // buttons and leaves the pages; otherwise it switches to recording the book.
                if (isTrialMode()) {
                    InputPhoneNumberActivity.openRegister(v.getContext(), 33554432);
                    onExit();
                } else {
                    // product can still be null before the first page has loaded, and a tap then
                    // does nothing.
                    if (product == null) {
                        return;
                    }
                    final BookInfo bookInfo = productManager.getLoader().getBook();
                    ShareReport.reportEvent(PictureBookPagesListeningActivity.this, "Book_Read", "我要录绘本点击");
                    if (null != bookInfo) {
                        // The vertical reading screen opens only from onComplete, but finish()
                        // runs right after bindBook returns without waiting for that callback.
                        ReadingStateManager.getInstance().bindBook(PictureBookPagesListeningActivity.this, 14, bookInfo, new ReadingStateManager.NoOpCallback() {
                            @Override
                            public void onComplete() {
                                ReadingPagesBaseActivity.openVerticalReading(PictureBookPagesListeningActivity.this, bookInfo.getBookId(), bookInfo.getScreen());
                            }
                        });
                        finish();
                    } else {
                        // 书籍已经被删除
                        ToastUtil.show(R.string.book_been_delete);
                    }
                }
            }
        });

        collectView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                if (product == null) {
                    return;
                }
                // The desired state is the inverse of the current flag, while onResult reads
                // product.isCollect() again, so the toast and icon follow whatever flag the
                // product holds after the call.
                boolean collect = !product.isCollect();
                PlaylistApi.setProductInPlaylist(product, collect, new PlaylistApi.CollectResultListener() {
                    @Override
                    public void onResult(boolean succeed) {
                        if (product != null && product.isCollect()) {
                            ToastUtil.showSuccess(R.string.add_to_favorites_success);
                        } else {
                            ToastUtil.showSuccess(R.string.remove_from_favorites_success);
                        }
                        updateFavoriteIcon(product);
                    }

                    @Override
                    public void onFailed(String errOrMsg) {
                        ToastUtil.show(errOrMsg);
                    }
                });
            }
        });

        // Sets the share icon once as the last step of view setup.
        onRecordStopped();

    }

    /**
     * A null product leaves the icon untouched; otherwise the collected or uncollected drawable is
     * loaded into collectView.
     */
    private void updateFavoriteIcon(ProductInfo product) {
        if (product == null) {
            return;
        }
        int res = product.isCollect() ? R.drawable.icon_collected_big : R.drawable.icon_collect_big;
        AppComponents.getImageLoader().loadIcon(res, collectView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.picturebook_listening;
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Both buttons report to this one listener, which is why onPlayFinished and onPlayClicked
        // branch on the button id.
        listenAudioButton.setAudioStatusListener(this);
        myAudioButton.setAudioStatusListener(this);
        shareView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                shareToWeChat(getString(R.string.listen_product_share_promt));
            }
        });
    }

    @Override
    public void onExit() {
        trackExit();
        viewPager.removeCallbacks(autoAdvanceRunnable);
        exitPages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        trackExit();
    }

    private void onRecordStopped() {
        AppComponents.getImageLoader().loadIcon(R.drawable.icon_share_big, shareView);
    }

    /**
     * Returns silently when there is no current product or no author, leaving the avatar empty and
     * without a click handler.
     */
    private void onRecordReady() {
        ProductInfo product = productManager.getCurrentProduct();
        if (product == null) {
            return;
        }
        if (product.getAuthor() == null) {
            return;
        }
        String headUrl = product.getAuthor().getAvatarUrl();
        int strokeWidth = DisplayUtil.dpToPx(2, this);
        int strokeColor = Color.rgb(0xa4, 0x54, 0x19);
        // The avatar is drawn with a 2 dp stroke converted to pixels.
        AppComponents.getImageLoader().loadImage(headUrl, avatarView, 0, strokeColor, strokeWidth);
        // The avatar click handler is only attached when getRoute() is non-empty, and that
        // string is opened as a route.
        if (!TextUtils.isEmpty(productManager.getRoute())) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(PictureBookPagesListeningActivity.this, "Book_Read", "听绘本+结束页外教头像点击");
                    Router.getInstance().open(PictureBookPagesListeningActivity.this, PictureBookPagesListeningActivity.this.productManager.getRoute());
                }
            });
        }
    }

    /**
     * vipView appears only when readingMode is 0, the book is finished, isCurrentPageLoaded() is
     * false and the current page has audio; every other case hides it.
     */
    private void initSwingAnimation() {
        if (readingMode == 0) {
            if (productManager.isBookFinished()){
                if (!isCurrentPageLoaded() && currentProduct().hasAudio()){
                    setViewVisible(vipView, true, true);
                    AppComponents.getImageLoader().loadImage(R.drawable.vip_avator_decoration,vipView);
                }else {
                    setViewVisible(vipView, false, true);
                }
            }else{
                setViewVisible(vipView, false, true);
            }
        }else setViewVisible(vipView, false, true);
    }

    @Override
    public void onAutoPlayChanged(boolean autoPlay) {
        showGuide();
    }

    private void trackExit() {
        // Both buttons are stopped with the same flag, so neither keeps playing after a drag,
        // pause or exit.
        listenAudioButton.stopPlaying(true);
        myAudioButton.stopPlaying(true);
    }

    @Override
    public void onPlayFinished(AudioPlayButton btn, boolean byUser) {
        if (!byUser) {
            showGuide();
        }
        if (btn.getId() == R.id.btnAudioListen || btn.getId() == R.id.btnAudioOrigin){
            startPageAudio(false);
        }

    }

    @Override
    public void onPlayClicked(AudioPlayButton btn, boolean isActive) {
        // The analytics event is chosen from isActive at click time, so an active button logs a
        // pause; only the listen button then calls startPageAudio(true).
        if (isActive){
            ShareReport.reportEvent(this, "Book_Read", "点击暂停声音");
        }else {
            ShareReport.reportEvent(this, "Book_Read", "点击播放声音");
        }
        if (btn.getId() == R.id.btnAudioListen){
            startPageAudio(true);
        }
    }

    @Override
    public void onReadFinished(ProductManager.ProductEventPayload payload, LearnStatistics statistics) {
        // Share info and the last page are refreshed before the finish event is posted with the
        // payload attached.
        setShareInfo(statistics);
        refreshLastPage();
        EnumValue enumValue = new EnumValue(ProductManager.ProductEvent.ProductListenFinish);
        enumValue.setValue(payload);
        de.greenrobot.event.EventBus.getDefault().post(enumValue);
    }

    @Override
    void updateLayout() {
    }

    @Override
    public void onFirstPageLoaded() {
        // The first page can finish loading after the screen is destroyed, and then none of the
        // view updates below run.
        if (isDestroy()){
            return;
        }
        super.onFirstPageLoaded();
        updateFavoriteIcon(product);
        onRecordReady();
        initSwingAnimation();
        updateControls(true);
        // Play start is reported with productType before a possible read finish and before
        // onGuideConfirmed starts audio or the auto-advance timer.
        productManager.reportPlayStart(productType);
        // The same check runs in onPageSelected, so reportReadFinish can be reached from either
        // callback.
        if (isNextPageLoaded() && productManager.isLoadFinished()) {
            productManager.reportReadFinish(this);
        }
        onGuideConfirmed();
    }

    @Override
    public void onPageScrollStateChanged(int mode) {
        super.onPageScrollStateChanged(mode);
        if (mode == 1){
            viewPager.removeCallbacks(autoAdvanceRunnable);
            trackExit();
        }else if (mode == 0){
            onGuideConfirmed();
        }
    }

    @Override
    public void onPageSelected(int score) {
        if (isNextPageLoaded() && productManager.isLoadFinished()) {
            productManager.reportReadFinish(this);
        }
        if (isCurrentPageLoaded() && productManager.isLoadFinished()) {
            AchievementManager.getInstance().fetchExp(new AchievementManager.DeltaListener() {
                @Override
                public void onDelta(int delta) {
                    // The delta check comes first, so shouldShareToday() only stores today's
                    // timestamp when delta is 1.
                    if (delta == 1 && shouldShareToday()) {
                        shareToWeChat(getString(R.string.listen_product_share_promt));
                    }
                    // The delta is forwarded whether or not a share was offered.
                    PictureBookPagesListeningActivity.this.onDelta(delta);
                }
            });
        }
        updateControls(true);
    }

    /**
     * Returns true at most once per calendar day, only when the online switch is 1 and WeChat is
     * installed; a true result also stores now, so calling it uses up that day's slot.
     */
    protected boolean shouldShareToday() {
        int showShare = AppComponents.getOnlineConfig().getInt("listen_book_show_share", 0);
        if (showShare != 1) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A missing preference reads as 0, so a first call is not treated as the same day as a
        // stored share.
        long lastShare = AppComponents.getPrefs().getLong("listen_book_share", 0);
        if (TimeUtil.isSameDay(now, lastShare)) {
            return false;
        }

        if (!WeChatHelper.isWeChatInstalled(this)) {
            return false;
        }
        AppComponents.getPrefs().edit().putLong("listen_book_share", now).apply();
        return true;
    }

    @Override
    protected void onGuideConfirmed() {
        // Stops when the base class disallows the guide or when a VIP guide was shown instead.
        if (!canShowGuide()) {
            return;
        }
        if (maybeShowVipGuide()){
            return;
        }
        // A page that needs recording starts playback by clicking a button: the own-recording
        // button when trackPageTurn() holds, else the listen button.
        if (currentProduct().needRecord()){
            if (trackPageTurn()){
                myAudioButton.performClick();
            }else {
                listenAudioButton.performClick();
            }
        }else if (markGuideShown()) {
            // Pages without recording turn after 3000 ms, and the runnable re-checks
            // markGuideShown through showGuide, so a drag or playback started meanwhile blocks the
            // turn.
            viewPager.postDelayed(autoAdvanceRunnable, 3000);
        }
    }

    private void showGuide() {
        if (markGuideShown()) {
            shouldShowGuide();
        }
    }

    private void shouldShowGuide() {
        // Moves to the next index with smooth scrolling, which fires the page callbacks that start
        // the next page's audio.
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem + 1, true);
    }

    @Override
    public boolean isCompleted() {
        // Always reports completion for this listening screen.
        return true;
    }

    private boolean markGuideShown() {
        // Reads state only: true when auto play is off, no scroll is running,
        // isCurrentPageLoaded() is false, no dictionary is open and neither audio button is
        // active.
        return !isAutoPlay() && !isScrolling() && !isCurrentPageLoaded() && !isDictionaryShowing()
                && !listenAudioButton.isActive() && !myAudioButton.isActive();
    }

    private BookPage currentProduct() {
        // Returns the base class's current page, which may be null.
        return getCurrentPage();
    }

    private boolean trackPageTurn(){
        BookPage currentProduct = currentProduct();
        // Requires a current page with a record evaluation and readingMode 0, so a page scored in
        // any other mode still shows the plain listen button.
        return currentProduct != null && currentProduct.getRecordEvaluation() != null && readingMode == 0;
    }

    @Override
    protected void updateControls(boolean animated) {
        super.updateControls(animated);
        // When isCurrentPageLoaded() holds but the product is still loading, this keeps whatever
        // the base class set and changes nothing here.
        if (isCurrentPageLoaded() && !productManager.isLoadFinished()) {
            return;
        }
        initSwingAnimation();
        if (isCurrentPageLoaded()) {
            setViewVisible(controlsLayout, false, animated);
            setViewVisible(buttonsLayout, true, animated);
            HintAttrBuilder hintAttrBuilder = new HintAttrBuilder(this);
            hintAttrBuilder.setText(getString(R.string.share_to_get_seashell)).setTextSize(10).build(shareHintView);
            isListenMode();
        } else {
            BookPage currentProduct = currentProduct();
            if (currentProduct == null) {
                return;
            }
            // With a total score of 85 and 3 stars, listenAudioButton hides, the score layout
            // shows, myAudioButton reads "85" and starsView shows 3 stars.
            boolean trackedPageTurn = trackPageTurn();
            setViewVisible(listenAudioButton, !trackedPageTurn, animated);
            setViewVisible(listenWithScoreLayout, trackedPageTurn, animated);
            if (trackedPageTurn){
                EvaluationResult result = currentProduct.getRecordEvaluation();
                setViewVisible(myAudioButton, true, animated);
                myAudioButton.setText(Integer.toString(result.getTotalScore().getScore()));
                setViewVisible(starsView, true, animated);
                starsView.setStars(result.getTotalScore().getStars(), false);
            }
            boolean needRecord = currentProduct.needRecord();
            setViewVisible(controlsLayout, needRecord, animated);
            if (needRecord) {
                // Both buttons get the same page audio path, so the own-recording button plays the
                // page audio rather than a separate recording.
                listenAudioButton.setAudioUrl(loadAutoPlay());
                myAudioButton.setAudioUrl(loadAutoPlay());
            }
            // Hidden without animation whatever animated says, so the alternate buttons vanish at
            // once on a normal page.
            setViewVisible(buttonsLayout, false, false);
        }
    }

    private void isListenMode() {
        // Only in trial mode: the read button becomes a centred green register button with its
        // drawables cleared, while collect, share and the share hint hide; outside trial mode
        // nothing changes.
        if (isTrialMode()) {
            readBookButton.setVisibility(View.VISIBLE);
            collectView.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
            shareHintView.setVisibility(View.GONE);
            readBookButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            readBookButton.setText(getString(R.string.login_activity_trial_register));
            readBookButton.setTextColor(ContextCompat.getColor(this, R.color.dark_green));
            readBookButton.setBackgroundResource(R.drawable.bg_btn_green);
            readBookButton.setGravity(Gravity.CENTER);
        }
    }


    /**
     * Dereferences the current page without a null check; it is called only from updateControls
     * after that check.
     */
    private String loadAutoPlay() {
        return currentProduct().getAudioPath();
    }

    @Override
    public void onEventMainThread(EnumValue value) {
        super.onEventMainThread(value);

        // Only the listen button takes part: showing the dictionary pauses it and remembers that,
        // and dismissing it resumes by a click when paused audio remains.
        if (value.getType() == DictionaryEvent.KEventDismissDictionaryDlg) {
            if (listenAudioButton.hasPausedAudio()) {
                listenAudioButton.performClick();
            }
        } else if (value.getType() == DictionaryEvent.KEventShowDictionaryDlg) {
            if (listenAudioButton.isActive()) {
                listenAudioButton.pauseAndRemember();
            }
        }
    }

    @Override
    public void onListenClick() {
        ShareReport.reportEvent(this, "Book_Read", "点击再听一次");
        // Replay jumps back to the first page and clears the read-finished flag.
        viewPager.setCurrentItem(0);
        productManager.setReadFinished(false);
    }
}
