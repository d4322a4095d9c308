/*
 * Shows a picture or flash-card message in a chat row. refreshPicture parses the display text into
 * an ImageMessage and loads its original URL into the picture view. It also toggles the in-notes
 * marker and the mask, and sizes the picture layout with fitViewByRatio to a box chosen by message
 * type and chat mode. A click collects the picture and flash-card messages of the session, in
 * session order, and opens the big-picture viewer at the tapped one. The long-press menu has no
 * copy entry, adds a report entry for others' messages, and handles the refresh, share and report
 * ids.
 */
package cn.obvalia.talk.ui.message.chat.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.picture.Picture;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtil;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.MessageType;
import cn.weldalor.image.ImageMessage;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ChatListItem;
import cn.obvalia.talk.ui.message.chat.ChatAdapter.ChatMode;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;

import com.alvevel.reading.R;
import com.alvevel.reading.util.report.ui.ReportActivity;

import java.util.ArrayList;

public class PictureMessageController extends MessageItemController {

    private PictureView pictureView;

    public PictureMessageController(Context context, ChatMode mode, View v, ChatListItem item) {
        super(context, mode, v, item);
    }

    /**
     * Caps the aspect ratio at 2:1 either way, then scales uniformly by the smaller of
     * maxWidth/width and maxHeight/height so the result fits both limits. Example: a 100x400 image
     * in a 160x160 box is capped to 100x200; the ratios are 0.8 and 1.6, so 0.8 gives 80x160. A
     * zero width or height ends as 0x0, because the infinite ratio times zero is NaN, which casts
     * to 0.
     */
    private static void fitViewByRatio(View target, int maxWidth, int maxHeight,
                                       int width, int height) {
        ViewGroup.LayoutParams param = target.getLayoutParams();
        // A view with no layout params gets a fresh MarginLayoutParams; its size is overwritten
        // below anyway.
        if (param == null) {
            param = new ViewGroup.MarginLayoutParams(width, height);
        }

        if (height > 2 * width) {
            height = 2 * width;
        } else if (width > 2 * height) {
            width = 2 * height;
        }

        float ratioH = 1.0f * maxHeight / height;
        float ratioW = 1.0f * maxWidth / width;
        float ratio = ratioH < ratioW ? ratioH : ratioW;

        param.height = (int) (ratio * height);
        param.width = (int) (ratio * width);

        target.setLayoutParams(param);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        pictureLayout.setOnLongClickListener(this);
    }

    @Override
    protected void showContent() {
        pictureLayout.setVisibility(View.VISIBLE);
        refreshPicture();
    }

    @Override
    protected void findViews() {
        super.findViews();

        pictureView = (PictureView) rootView.findViewById(R.id.pvMessage);
        pictureInNoteView = (ImageView) rootView.findViewById(R.id.imvPictureInNote);
    }

    @Override
    protected void addCopyItems(ArrayList<XCEditSheet.Item> items) {
        // pictures offer no copy item
    }

    private ImageView pictureInNoteView;

    private void refreshPicture() {
        if (message.isInNotes()) {
            pictureInNoteView.setVisibility(View.VISIBLE);
        } else {
            pictureInNoteView.setVisibility(View.GONE);
        }

        // The display text holds the image JSON that supplies the original URL and the tiny
        // dimensions used for sizing.
        ImageMessage imageMessage = new ImageMessage().parseJson(message.getDisplayText());

        AppComponents.getImageLoader().loadPicture(imageMessage.getOriginUrl(), pictureView);

        int maskHeight;
        int maskWidth;
        // Box sizes in dp: flash cards are 246 wide by 170 high with the mask shown, in-call
        // pictures are 133 square with no mask, and all others are 160 square with the mask. The
        // flash-card test comes first, so it also applies in call mode.
        if (message.getMessageType() == MessageType.kFlashCard) {
            rootView.findViewById(R.id.imvMask).setVisibility(View.VISIBLE);
            maskHeight = DisplayUtil.dpToPx(170, TalkApplication.getInstance());
            maskWidth = DisplayUtil.dpToPx(246, TalkApplication.getInstance());

        } else if (mode == ChatMode.kInCall) {
            rootView.findViewById(R.id.imvMask).setVisibility(View.GONE);
            maskHeight = DisplayUtil.dpToPx(133, TalkApplication.getInstance());
            maskWidth = DisplayUtil.dpToPx(133, TalkApplication.getInstance());

        } else {
            rootView.findViewById(R.id.imvMask).setVisibility(View.VISIBLE);
            maskHeight = DisplayUtil.dpToPx(160, TalkApplication.getInstance());
            maskWidth = DisplayUtil.dpToPx(160, TalkApplication.getInstance());
        }
        // The outer picture layout is sized, not the picture view, from the tiny width and height.
        fitViewByRatio(pictureLayout, maskWidth, maskHeight,
                imageMessage.getTinyWidth(), imageMessage.getTinyHeight());

        // The listener is rebuilt on every refresh, so a click always refers to this controller's
        // message.
        pictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                int startIndex = 0;
                // With no session, the list stays empty and the viewer opens with an empty list at
                // index 0.
                ChatSession session = AppComponents.getChatManager().getSession(message);
                ArrayList<Picture> pictures = new ArrayList<>();
                if (null != session) {
                    for (int i = 0; i < session.getMessageCount(); i++) {
                        ChatMessage msg = session.getMessage(i);
                        if (msg.getMessageType() == MessageType.kPicture ||
                                msg.getMessageType() == MessageType.kFlashCard) {
                            pictures.add(new ImageMessage().parseJson(session.getMessage(i).getDisplayText()).loadImage(context));
                            // Message ids decide the start index, as the position within the
                            // filtered list. For example, session items picture, text, flash card
                            // with the flash card tapped give index 1. If no id matches, the index
                            // stays 0; if several match, the last one wins.
                            if (session.getMessage(i).getMsgId() == message.getMsgId()) {
                                startIndex = pictures.size() - 1;
                            }
                        }
                    }
                }

                ShowBigPictureActivity.show(context, pictures, startIndex);
            }
        });
    }

    @Override
    void addReportItem(ArrayList<XCEditSheet.Item> items) {
        if (!isSelf && message.getPeerAccount() != null) {
            // Id 8 is the report entry handled in onMenuItemClick. It is offered only for others'
            // messages with a peer account, because that branch reads the peer's id.
            items.add(new XCEditSheet.Item(8, context.getString(R.string.chat_report)));
        }
    }


    @Override
    protected void onMenuItemClick(int i) {
        if (6 == i) {
            // refresh
            refreshPicture();
        } else if (7 == i) {
            // share
            ShareItem shareItem = new ShareItem(MessageType.kPicture, message.getDisplayText());
            // The share item is checked unless the message was sent here, is not uploaded and
            // still has message id 0.
            shareItem.setChecked(!message.isSent() || message.isUploaded() || message.getMsgId() != 0);
            PalFishShareActivity.start(context, shareItem, true);
        } else if (8 == i) {
            // report
            ReportActivity.start(context, message.getMsgId(), message.getContent(), message.getPeerAccount().getId());
        }
    }
}
