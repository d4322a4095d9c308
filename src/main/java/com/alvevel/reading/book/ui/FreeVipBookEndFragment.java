/*
 * Shows the end page of a free VIP book with three actions: close, upgrade to VIP and share with
 * friends. onCreateView inflates the layout and hands it to bindViews, which sets the button
 * fields, loads the close and background bitmaps and then calls bindListeners. Sharing runs from
 * shareBook through an async cover load to a ShareBuilder dialog, with this fragment as its
 * ShareListener. A successful share comes back through onShareReturn to reportShare, which posts
 * the user and book ids to the server. Both share paths cast the host activity to
 * ReadControllerFragment.ReadControllerProvider to get the current book, so the host must
 * implement it.
 */
package com.alvevel.reading.book.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.share.ShareUrl;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.ReadingStateManager;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;
import com.alvevel.reading.product.ui.pages.widgets.ReadControllerFragment;
import com.alvevel.reading.vip.ui.VipProfileActivity;

public class FreeVipBookEndFragment extends Fragment implements ShareHelper.ShareListener {
    private ImageView closeButton;
    private TextView upgradeButton;
    private TextView shareButton;

    public static FreeVipBookEndFragment newInstance () {
        return new FreeVipBookEndFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.free_vip_book_end_page, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Must run before bindListeners, because the listeners are set on the button fields assigned
     * here; a view passed in without these ids makes the findViewById results null and the later
     * calls throw.
     */
    public void bindViews(View view) {
        closeButton = view.findViewById(R.id.imvClose);
        ImageView backgroundImageView = view.findViewById(R.id.imvBg);
        upgradeButton = view.findViewById(R.id.tvUpgrade);
        upgradeButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        shareButton = view.findViewById(R.id.tvShare);

        // loadResourceBitmap returns the bitmap directly, so both images are set before the view
        // is returned from onCreateView.
        Bitmap closeBitmap = AppComponents.getImageLoader()
                .loadResourceBitmap(getActivity(), R.drawable.icon_close_black);
        closeButton.setImageBitmap(closeBitmap);

        Bitmap bgBitmap = AppComponents.getImageLoader()
                .loadResourceBitmap(getActivity(), R.drawable.icon_free_vipbook_end_bg);
        backgroundImageView.setImageBitmap(bgBitmap);

        bindListeners();
    }

    public void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
            ClickTracker.reportClick(v);
            // The activity is touched only when it is not being destroyed; reading-page hosts get
            // onExit so their own exit handling runs, while any other host is simply finished.
            if (!BaseActivity.isDestroy(getActivity())) {
                if (getActivity() instanceof ReadingPagesBaseActivity) {
                    ((ReadingPagesBaseActivity) getActivity()).onExit();
                } else {
                    getActivity().finish();
                }
            }
            }
        });
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
            ClickTracker.reportClick(v);
            if (!BaseActivity.isDestroy(getActivity())) {
                // The book id comes from ReadingStateManager; when it reports 0, the fixed id 22
                // is passed to the VIP page instead.
                int bookId = ReadingStateManager.getInstance().getBookId() != 0 ? ReadingStateManager.getInstance().getBookId() : 22;
                VipProfileActivity.startFromContext(getActivity(), bookId);
            }
            // This report sits outside the destroy guard, so the event is sent even when the VIP
            // page was not opened.
            ShareReport.reportEvent(getActivity(), "Book_Record", "VIP绘本第四页直接升级VIP点击");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
            ClickTracker.reportClick(v);
            shareBook();
            ShareReport.reportEvent(getActivity(), "Book_Record", "VIP绘本第四页分享给好友按钮点击");
            }
        });
    }

    /**
     * Returns without showing anything when the fragment is detached or the host has no current
     * book; otherwise a loading dialog stays up until the cover callback below dismisses it.
     */
    private void shareBook() {
        if (getActivity() == null) {
            return;
        }
        final BookInfo book = ((ReadControllerFragment.ReadControllerProvider)getActivity()).getCurrentBook();
        if (book == null) {
            return;
        }

        LoadingDialog.show(getActivity());
        AppComponents.getImageLoader().loadBitmapAsync(book.getTinyCoverUrl(), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bitmap, String s) {
                // Nothing is shown once the page has left its activity.
                if (getActivity() == null) {
                    return;
                }
                // Reached only while still attached, since the detached case returned above and
                // leaves the dialog to go with the activity.
                LoadingDialog.dismiss(getActivity());
                if (!success || bitmap == null) {
                    // A failed or null cover load falls back to the app logo, loaded with the
                    // application instance rather than the activity.
                    bitmap = AppComponents.getImageLoader().loadResourceBitmap(TalkApplication.getInstance(), R.drawable.img_app_logo);
                }

                ShareBuilder sb = new ShareBuilder(getActivity());

                // 分享给好友的标题
                String shareTitle = AppComponents.getAccountManager().getNickName() + "送你一本星河绘本VIP绘本「" + book.getTitle() + "」免费阅读，快来领取吧～";

                // 分享给好友的内容
                String shareContent = "0元享终身VIP活动开始啦！牛津阅读树、大猫分级、鹅妈妈，经典原版读物应有尽有";

                // The link is built from the ShareUrl pattern with the book id first and the user
                // id second, so the pattern's two placeholders must take them in that order.
                sb.setShareInfo(shareTitle,
                        shareContent,
                        String.format(ShareUrl.kShareVipBook.getUrl(), book.getBookId(), AppComponents.getAccountManager().getUserId()),
                        bitmap, null);
                // Registers this fragment so the dialog's result reaches onShareReturn and, on
                // success, reportShare.
                sb.setCallback(FreeVipBookEndFragment.this);
                sb.show("", false);
            }
        });
    }

    @Override
    public void onShareReturn(boolean isOk, ShareConfig.SharePlatform platform) {
        // Only a successful share is reported; the platform is not used.
        if (isOk)
        reportShare();
    }

    @Override
    public void onShareClick(ShareConfig.SharePlatform platform) {

    }

    // 本地汇报分享事件到服务器
    private void reportShare() {
        // The book is read again at report time, so the id sent is whatever the host holds as
        // current when the share returns.
        if (getActivity() == null) {
            return;
        }
        final BookInfo book = ((ReadControllerFragment.ReadControllerProvider)getActivity()).getCurrentBook();
        if (book == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // A JSONException is swallowed, in which case the request goes out with whatever fields
        // were put before it.
        try {
            jsonObject.put("uid", AppComponents.getAccountManager().getUserId());
            jsonObject.put("bookid", book.getBookId());
        } catch (JSONException e) {
        }

        String fullUrl = "/ugc/picturebook/vip/share/add";
        ApiHelper.sendRequest(fullUrl, jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Only a failed response gives feedback, as a toast of the server message; success
                // is silent.
                if (!task.result.success) {
                    ToastUtil.show(task.result.getMessage());
                }
            }
        });
    }
}
