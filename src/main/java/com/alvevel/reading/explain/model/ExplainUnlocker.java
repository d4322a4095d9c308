/*
 * Static helpers that unlock a product's book. shareToUnlock builds a share for the book; only
 * when the share reports success does it show a loading dialog and go on to unlockBySignIn.
 * unlockBySignIn calls the unlock API with a lock type chosen from the book's current lock state,
 * dismisses the dialog and then hands the result to the caller's callback. Both return silently
 * when the activity is destroyed or the product has no book or lock info.
 */
package com.alvevel.reading.explain.model;

import android.app.Activity;
import android.graphics.Bitmap;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.share.ShareUrl;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.LockType;
import com.alvevel.reading.book.data.PictureBookApi;
import com.alvevel.reading.product.picturebook.ProductInfo;

public class ExplainUnlocker {
    public static void shareToUnlock(final Activity activity, final ProductInfo product, final PictureBookApi.UnlockCallback callback) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        if (product == null || product.getBook() == null || product.getBook().getLockInfo() == null) {
            return;
        }

        final ShareBuilder shareBuilder = new ShareBuilder(activity);
        // onShareClick does nothing; only a share return with b true continues to the unlock.
        shareBuilder.setCallback(new ShareHelper.ShareListener() {
            @Override
            public void onShareClick(ShareConfig.SharePlatform sharePlatform) {
            }

            @Override
            public void onShareReturn(boolean b, ShareConfig.SharePlatform sharePlatform) {
                if (b) {
                    LoadingDialog.show(activity);
                    unlockBySignIn(activity, product, callback);
                }
            }
        });

        // The share info is set and the share step opened inside the cover-load callback, whether
        // or not the load succeeded, because b is not read.
        AppComponents.getImageLoader().loadBitmapAsync(product.getBook().getOriginCoverUrl(), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean b, Bitmap bitmap, String s) {
                // The URL template receives the product id, the book id, "0", the current user id
                // and the app mode, in that order.
                shareBuilder.setShareInfo(activity.getString(R.string.unlock_share_title, product.getBook().getTitle()),
                        activity.getString(R.string.unlock_share_content),
                        String.format(ShareUrl.kSharePictureBookProduct.getUrl(), "" + product.getProductId(),
                                "" + product.getBookId(), "0",
                                "" + AppComponents.getAccountManager().getUserId(), TalkApplication.getAppMode()),
                        bitmap,
                        product.getBook().getTinyCoverUrl());
                shareBuilder.onEditItemSelected(2);
            }
        });
    }

    public static void unlockBySignIn(final Activity activity, ProductInfo product, final PictureBookApi.UnlockCallback callback) {
        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        if (product == null || product.getBook() == null || product.getBook().getLockInfo() == null) {
            return;
        }
        // A status equal to the share lock value is sent as shareLock. Any other status, not only
        // signInLock, is sent as signInLock.
        LockType lockType = (LockType) (product.getBook().getLockInfo().getStatus() == LockType.shareLock.getValue() ? LockType.shareLock :LockType.signInLock);

        // The dialog is dismissed on both outcomes before the optional caller callback runs.
        PictureBookApi.unlockBook(product.getBookId(), lockType, new PictureBookApi.UnlockCallback() {
            @Override
            public void onUnlockSuccess() {
                LoadingDialog.dismiss(activity);
                if (callback != null) {
                    callback.onUnlockSuccess();
                }
            }

            @Override
            public void onUnlockFailed(String reason) {
                LoadingDialog.dismiss(activity);
                if (callback != null) {
                    callback.onUnlockFailed(reason);
                }
            }
        });
    }
}
