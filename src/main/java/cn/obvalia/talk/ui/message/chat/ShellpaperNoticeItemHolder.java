/*
 * Shows a shell paper notice row in the chat, with a fixed icon and HTML tip text read from the
 * message's JSON content. Tapping the tip reports the click and asks HongbaoRequests to check the
 * paper by its id. On success, the callback either offers the paper to be opened or opens its
 * detail screen.
 */
package cn.obvalia.talk.ui.message.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.shellpager.HongbaoRequests;
import com.alvevel.reading.shellpager.model.ShellPaper;
import com.alvevel.reading.shellpager.model.ShellPaperShareInfo;
import com.alvevel.reading.shellpager.ui.ShellPaperDetailActivity;
import com.alvevel.reading.shellpager.ui.ShellPaperReceivableDlg;
import com.alvevel.reading.vip.model.VipStatus;

import org.json.JSONObject;

public class ShellpaperNoticeItemHolder {
    private View rootView;

    /**
     * These fields are not private because ShellpaperNoticeItemHolder_ViewBinding, in the same
     * package, assigns them directly.
     */
    @BindView(R.id.img_icon)
    ImageView imgIcon;
    @BindView(R.id.text_tips)
    TextView textTips;

    public ShellpaperNoticeItemHolder(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating against the parent without attaching gives the row the list's layout
        // parameters and leaves adding the view to the list.
        rootView = inflater.inflate(R.layout.chat_shell_paper_notice_item, parent, false);

        // Fills imgIcon and textTips from the inflated row, which bind needs before it runs.
        ButterKnife.bind(this, rootView);

        rootView.setTag(this);
    }

    public void bind(final ChatMessageList.ChatListItem item) {
        // ChatAdapter builds this holder only for notice rows, and ChatMessageList sets message on
        // each of those.
        JSONObject jsonObject = item.message.getContentJson();
        final ShellPaperShareInfo info = new ShellPaperShareInfo();
        info.fromJson(jsonObject);

        AppComponents.getImageLoader().showImage(R.drawable.icon_shell_paper_notice_message, imgIcon);
        HtmlTextUtils.setHtmlText(textTips, info.getTips());
        // Each bind sets a new listener, so a recycled row acts on the paper it shows now, not the
        // one it was first built for.
        textTips.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                HongbaoRequests.checkHongbao(info.getHbId(), new HongbaoRequests.CheckCallback() {
                    @Override
                    public void onSuccess(ShellPaper hb, VipStatus vipStatus, UserInfo userInfo, String url) {
                        // If no activity can be found from this row's view, the click opens
                        // nothing. A paper still open (status 0) that the viewer has not taken
                        // from is offered to open; otherwise its detail shows.
                        Activity activity = ActivityHelper.getActivity(rootView);
                        if (activity == null) {
                            return;
                        }

                        if (hb.getStatus() == 0 && !hb.hasMyGrabbed()) {
                            ShellPaperReceivableDlg.show(activity, hb, userInfo, vipStatus, url);
                        } else {
                            ShellPaperDetailActivity.start(activity, userInfo, vipStatus, hb, false);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }
        });
    }

    public View getView() {
        return rootView;
    }
}
