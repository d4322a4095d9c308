/*
 * Shows a text message bubble with an optional translation under it. findViews fetches the text,
 * translation and in-notes views, and in call mode restyles the bubble and text colours by sender
 * while keeping the original padding. refreshText links URLs in the display text and colours
 * messages outside a call by type. It keeps a spacer as wide as the wider of the message and the
 * translation, and shows the translation only when the message's extra is non-empty. The
 * long-press menu offers copy and, for others' messages, report; onMenuItemClick handles copy,
 * dropping the translation, share and report by id.
 */
package cn.obvalia.talk.ui.message.chat.controller;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.XCEditSheet;
import cn.weldalor.chat.MessageType;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ChatListItem;
import cn.obvalia.talk.ui.message.chat.ChatAdapter.ChatMode;
import cn.obvalia.talk.ui.utils.ClipboardHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import com.alvevel.reading.R;
import com.alvevel.reading.util.report.ui.ReportActivity;

import java.util.ArrayList;

public class TextMessageController extends MessageItemController {

    private TextView messageView;
    private TextView translationView;
    private RelativeLayout translationContainer;

    public TextMessageController(Context context, ChatMode mode, View v, ChatListItem item) {
        super(context, mode, v, item);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        messageView.setOnLongClickListener(this);
        // LinkMovementMethod makes the link spans set in refreshText respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // Both the text view and its bubble route long presses to this controller.
        textLayout.setOnLongClickListener(this);
    }

    private ImageView inNoteView;

    @Override
    protected void findViews() {
        super.findViews();

        translationView = (TextView) rootView.findViewById(R.id.tvTranslation);
        messageView = (TextView) rootView.findViewById(R.id.tvMessage);
        inNoteView = (ImageView) rootView.findViewById(R.id.imvInNote);
        translationContainer = (RelativeLayout) rootView.findViewById(R.id.vgTranslation);
        rootView.findViewById(R.id.tvTranslating).setVisibility(View.GONE);

        if (ChatMode.kInCall == mode) {
            // The padding is saved before the background is changed and restored afterwards,
            // because setBackgroundResource can replace the padding with the drawable's own.
            int paddingleft = textLayout.getPaddingLeft();
            int paddingRight = textLayout.getPaddingRight();
            int paddingTop = textLayout.getPaddingTop();
            int paddingBottom = textLayout.getPaddingBottom();
            // In calls, own messages get the dark text colour and others get white, each on its
            // matching bubble.
            if (isSelf) {
                textLayout.setBackgroundResource(R.drawable.call_chat_message_right_bg);
                messageView.setTextColor(context.getResources().getColor(R.color.text_color_22));
                translationView.setTextColor(context.getResources().getColor(R.color.text_color_22));
            } else {
                textLayout.setBackgroundResource(R.drawable.call_chat_message_left_bg);
                messageView.setTextColor(context.getResources().getColor(R.color.white));
                translationView.setTextColor(context.getResources().getColor(R.color.white));
            }
            textLayout.setPadding(paddingleft, paddingTop, paddingRight, paddingBottom);
        }
    }

    @Override
    protected void showContent() {
        textLayout.setVisibility(View.VISIBLE);
        refreshText();
    }

    private void refreshText() {
        if (message.isInNotes()) {
            inNoteView.setVisibility(View.VISIBLE);
        } else {
            inNoteView.setVisibility(View.GONE);
        }

        messageView.setText(SpanUtils.linkUrls(message.getDisplayText()));
        // Outside a call, plain text uses the normal colour and any other type uses the warning
        // colour; in a call the colours set in findViews stay.
        if (ChatMode.kInCall != mode) {
            Resources resources = context.getResources();
            if (MessageType.kText == message.getMessageType()) {
                messageView.setTextColor(resources.getColor(R.color.text_color_22));
            } else {
                messageView.setTextColor(resources.getColor(R.color.text_color_warning));
            }
        }
        // Before each draw, the 1 px spacer is widened to the wider of the message and the
        // translation so the bubble spans both. Returning true lets the draw go ahead.
        // MessageItemController.bind builds a new controller on every bind of a reused row, so the
        // listener is kept in a tag on the row and added only once; it reads only this row's views.
        if (translationView.getTag(R.id.vSpacer) == null) {
        ViewTreeObserver.OnPreDrawListener spacerListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Set only when the width changes: new layout params ask for another layout, so
                // setting them before every draw laid the list out again frame after frame.
                int width = Math.max(messageView.getWidth(), translationView.getMeasuredWidth());
                if (spacerView.getLayoutParams() == null || spacerView.getLayoutParams().width != width) {
                    spacerView.setLayoutParams(new RelativeLayout.
                            LayoutParams(width, 1));
                }
                return true;
            }
        };
        translationView.setTag(R.id.vSpacer, spacerListener);
        translationView.getViewTreeObserver().addOnPreDrawListener(spacerListener);
        }
        // The extra field carries the translation. A null or empty extra hides the container and
        // clears the text, so a reused row shows no old translation.
        if (!TextUtils.isEmpty(message.getExtra())) {
            translationContainer.setVisibility(View.VISIBLE);
            translationView.setText(message.getExtra());
        } else {
            translationContainer.setVisibility(View.GONE);
            translationView.setText(null);
        }
    }

    @Override
    protected void addCopyItems(ArrayList<XCEditSheet.Item> items) {
        TalkApplication.isTeacher();
        // Id 1 is the copy entry handled in onMenuItemClick.
        items.add(new XCEditSheet.Item(1, context.getString(R.string.copy)));
    }

    @Override
    void addReportItem(ArrayList<XCEditSheet.Item> items) {
        // The peer-account check protects the report branch, which reads the peer's id.
        if (!isSelf && message.getPeerAccount() != null) {
            items.add(new XCEditSheet.Item(8, context.getString(R.string.chat_report)));
        }
    }

    @Override
    protected void onMenuItemClick(int i) {
        if (1 == i) {
            // copy the message and, if shown, its translation
            ShareReport.reportEvent(context, "Msg_List", "复制消息");
            // Copies what is on screen: message "Hi" with a visible translation "Salut" gives
            // "Hi\nSalut", and with the container hidden it gives just "Hi".
            ClipboardHelper.copyToClipboard(context, messageView.getText() + (translationContainer.getVisibility() == View.VISIBLE ? "\n" + translationView.getText() : ""));

        } else if (4 == i) {
        } else if (5 == i) {
            // drop the translation
            message.setExtra(null);
            // The container is hidden at once, without a refresh; the null extra then keeps it
            // hidden on the next refreshText.
            translationContainer.setVisibility(View.GONE);
        } else if (6 == i) {
        } else if (7 == i) {
            // share
            ShareItem shareItem = new ShareItem(MessageType.kText, message.getDisplayText());
            PalFishShareActivity.start(context, shareItem, true);
        } else if (8 == i) {
            // report
            ReportActivity.start(context, message.getMsgId(), message.getContent(), message.getPeerAccount().getId());
        }
    }
}
