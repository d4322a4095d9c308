/*
 * Assembles shares for picture-book products, books, homework, audio players and podcast moments
 * on a ShareBuilder the caller supplies. Every method except shareHomework first loads a cover or
 * avatar bitmap asynchronously and does all builder work inside the load callback, so the builder
 * is configured only after the image load completes. shareHomework runs synchronously with the app
 * logo. Within each flow the order is share info, an optional in-app share object, callbacks, then
 * either a share dialog through show or a direct share to one platform.
 */
package cn.obvalia.talk.ui.utils.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import cn.weldalor.chat.MessageType;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.share.ShareContent;
import cn.obvalia.talk.share.ShareUrl;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.moments.model.Moment;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.classroom.homework.HomeworkInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.productaudioplay.model.PlayItem;

import cn.cydevex.image.ImageLoader.LoadCompleteListener;

/**
 * 一些分享的通用方法
 */
public class ShareHelper {

    /**
     * Loads the book's tiny cover and falls back to the app logo bitmap when loading fails, so a
     * product share always carries an icon. When hasShareObject is set, the product is also
     * attached as a kReadingProductShare item built from its share-content JSON.
     */
    public static void shareProduct(final ShareBuilder shareBuilder, final String shareTitle,
                                    final ProductInfo productInfo, final boolean selfProduct,
                                    final boolean hasShareObject,
                                    final String title,
                                    final String content,
                                    final cn.obvalia.talk.ui.utils.ShareHelper.ShareListener shareListener,
                                    final ShareBuilder.ShareCallback shareCallback,
                                    final ShareConfig.SharePlatform platform) {
        AppComponents
                .getImageLoader()
                .loadBitmapAsync(productInfo.getBook().getTinyCoverUrl(),
                        new LoadCompleteListener() {
                            @Override
                            public void onLoadComplete(boolean success, Bitmap bitmap, String imgUrl) {
                                Bitmap shareIcon = bitmap;
                                if (!success) {
                                    shareIcon = AppComponents.getImageLoader().loadResourceBitmap(
                                            TalkApplication.getInstance(), R.drawable
                                                    .img_app_logo);
                                }

                                // The link is the picture-book product URL filled with the product
                                // id, the book id, a self-product flag of 1 or 0 and the current
                                // account's uid. The cover URL is passed alongside the bitmap.
                                shareBuilder.setShareInfo(title,
                                        content,
                                        String.format(ShareUrl.kSharePictureBookProduct.getUrl(),
                                                "" + productInfo.getProductId(),
                                                "" + productInfo.getBook().getBookId(),
                                                selfProduct ? 1 : "0",
                                                "" + AppComponents.getAccountManager()
                                                        .getUid()),
                                        shareIcon,
                                        productInfo.getBook().getTinyCoverUrl());

                                if (hasShareObject) {
                                    ShareContent shareContent = productInfo.buildShareInfo(
                                            selfProduct);
                                    ShareItem shareItem = new ShareItem(
                                            MessageType.kReadingProductShare,
                                            shareContent
                                                    .toJson()
                                                    .toString());
                                    shareBuilder.setShareObject(shareItem);
                                }

                                // The listener and the callback are both handed to the builder, in
                                // this order.
                                shareBuilder.setCallback(shareListener);
                                shareBuilder.setCallback(shareCallback);
                                // kAll opens the chooser dialog, but only when a dialog title is
                                // given; with an empty title the builder stays configured and
                                // nothing is shown. Any other platform is shared to directly,
                                // without a dialog.
                                if (platform == ShareConfig.SharePlatform.kAll) {
                                    if (!TextUtils.isEmpty(shareTitle)) {
                                        shareBuilder.show(shareTitle, hasShareObject);
                                    }
                                } else {
                                    shareBuilder.share(platform);
                                }
                            }
                        });
    }

    /**
     * Shares a plain book through the same product URL, with product id 0 and flag 1, no in-app
     * share object and no direct-platform option. The loaded bitmap is passed as it arrives, with
     * no fallback when loading fails.
     */
    public static void sharePictureBook(final ShareBuilder shareBuilder, final String shareTitle,
                                        final BookInfo bookInfo,
                                        final String title,
                                        final String content,
                                        final cn.obvalia.talk.ui.utils.ShareHelper.ShareListener shareListener) {
        AppComponents
                .getImageLoader()
                .loadBitmapAsync(bookInfo.getTinyCoverUrl(),
                        new LoadCompleteListener() {
                            @Override
                            public void onLoadComplete(boolean success, Bitmap bitmap, String imgUrl) {
                                shareBuilder.setShareInfo(title,
                                        content,
                                        String.format(ShareUrl.kSharePictureBookProduct.getUrl(),
                                                "0",
                                                "" + bookInfo.getBookId(),
                                                "1",
                                                "" + AppComponents.getAccountManager()
                                                        .getUid()),
                                        bitmap, bookInfo.getTinyCoverUrl());

                                shareBuilder.setCallback(shareListener);
                                if (!TextUtils.isEmpty(shareTitle)) {
                                    shareBuilder.show(shareTitle, false);
                                }
                            }
                        });
    }

    /**
     * Runs without any image load. The title and content come from string resources, the link
     * embeds the work id, and the icon is the app logo drawable, which this code casts to
     * BitmapDrawable. The dialog is shown whatever shareTitle holds.
     */
    public static void shareHomework(Context context, final ShareBuilder shareBuilder,
                                     final String shareTitle, HomeworkInfo homeworkInfo,
                                     final cn.obvalia.talk.ui.utils.ShareHelper.ShareListener shareListener) {
        shareBuilder.setShareInfo(context.getString(R.string.homework_share_title),
                context.getString(R.string.homework_share_content),
                String.format(ShareUrl.kShareHomework.getUrl(), homeworkInfo.getWorkId()),
                ((BitmapDrawable) context.getResources().getDrawable(R.drawable.img_app_logo))
                        .getBitmap(), null);

        shareBuilder.setCallback(shareListener);
        shareBuilder.show(shareTitle, false);
    }

    public static void sharePlayer(final Context context, final ShareBuilder shareBuilder,
                                   PlayItem playItem, final cn.obvalia.talk.ui.utils.ShareHelper.ShareListener shareListener) {
        // title embeds the item's title, while content holds the player web page URL filled with
        // the item id, type and album id.
        final String title = String.format("我在星河阅读听「%s」,你也一起来吧!", playItem.getTitle());
        final String content = String.format(WebPage.kShareInPlayer.getUrl(), playItem.getItemId(),
                playItem.getType(), playItem.getAlbumId());

        AppComponents
                .getImageLoader()
                .loadBitmapAsync(playItem.getTinyCover(),
                        new LoadCompleteListener() {
                            @Override
                            public void onLoadComplete(boolean success, Bitmap bitmap, String imgUrl) {
                                // The share is set up and shown only after a successful cover
                                // load; on failure nothing happens and the listener is never
                                // called.
                                if (success) {
                                    shareBuilder.setShareInfo(title, "星河阅读，磨出英文耳朵", content,
                                            bitmap, playItem.getTinyCover());
                                    shareBuilder.setCallback(shareListener);
                                    shareBuilder.show(context.getString(R.string.share), false);
                                }
                            }
                        });
    }

    /**
     * Passes a null platform, which makes the podcast flow open the dialog instead of sharing
     * directly.
     */
    public static void sharePodcast(final ShareBuilder shareBuilder,
                                    final String shareTitle,
                                    final Moment moment) {
        sharePodcastWithCallback(shareBuilder, shareTitle, moment, null);
    }

    /**
     * Shares a moment as a music-style share that carries its audio URL, with the author's avatar
     * as the icon. A null platform opens the dialog when shareTitle is non-empty; any other value
     * shares straight to that platform.
     */
    public static void sharePodcastWithCallback(final ShareBuilder shareBuilder,
                                                final String shareTitle,
                                                final Moment moment,
                                                ShareConfig.SharePlatform platform) {
        AppComponents
                .getImageLoader()
                .loadBitmapAsync(moment.getAuthor().getAvatar(),
                        new LoadCompleteListener() {
                            @Override
                            public void onLoadComplete(boolean success, Bitmap bitmap, String imgUrl) {
                                String shareDescription = moment.getAuthor().getName()
                                        + "在星河阅读成长圈发布了新的成长圈动态啦！";
                                String title = moment.getTitle();
                                // The card title is the moment's content when the moment has no
                                // title, and otherwise the author-based description line. The
                                // moment's own title is still passed as the second field.
                                if (TextUtils.isEmpty(title)) {
                                    title = moment.getContent();
                                } else {
                                    title = shareDescription;
                                }
                                shareBuilder.setShareInfoWithMusicUrl(title, moment.getTitle(),
                                        moment.getAudioUrl(),
                                        String.format(ShareUrl.kPodcastShareUrl.getUrl(),
                                                moment.getId(), 4),
                                        bitmap,
                                        moment.getAuthor().getAvatar());
                                // Records whether a kSharePodcast item was attached; this flag
                                // then goes to show, as hasShareObject does in the product flow.
                                boolean hasShareObject = false;
                                ShareContent shareContent = moment.toShareContent();
                                if (shareContent != null) {
                                    shareBuilder.setShareObject(
                                            new ShareItem(MessageType.kSharePodcast,
                                                    shareContent.toJsonWithAction().toString()));
                                    hasShareObject = true;
                                }
                                if (null == platform) {
                                    if (!TextUtils.isEmpty(shareTitle)) {
                                        shareBuilder.show(shareTitle, hasShareObject);
                                    }
                                } else {
                                    shareBuilder.share(platform);
                                }
                            }
                        });
    }
}
