/*
 * Shows a voice message with an unread dot and a player view, and takes part in chained playback
 * through the default EventBus. Each controller registers itself when constructed and unregisters
 * when a dump-adapter event arrives. A next-voice event that names this exact message object posts
 * an end event at once if the message is already read; otherwise it starts playback unless the
 * voice is already playing. Starting playback marks the message read, saves it and hides the dot,
 * and stopping a message that was unread at the start posts the end event.
 */
package cn.obvalia.talk.ui.message.chat.controller;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.EnumValue;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.weldalor.audio.AudioInfo;
import cn.weldalor.chat.ChatMessage;
import cn.obvalia.talk.ui.message.chat.ChatMessageList.ChatListItem;
import cn.obvalia.talk.ui.message.chat.ChatAdapter.ChatEvent;
import cn.obvalia.talk.ui.message.chat.ChatAdapter.ChatMode;
import cn.obvalia.talk.ui.widget.voice.VoiceAction;
import cn.obvalia.talk.ui.widget.voice.VoiceActionListener;
import cn.obvalia.talk.ui.widget.voice.VoiceMessageView;
import cn.obvalia.talk.ui.widget.voice.VoiceTarget;

import de.greenrobot.event.EventBus;

import com.alvevel.reading.R;
import com.alvevel.reading.util.report.ui.ReportActivity;

import java.util.ArrayList;

public class VoiceMessageController extends MessageItemController {

    private ImageView voiceReadView;
    private VoiceMessageView voiceMessageView;

    public VoiceMessageController(Context context, ChatMode mode, View v, ChatListItem item) {
        super(context, mode, v, item);
        // The check ensures this controller is registered at most once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        voiceMessageView.setOnLongClickListener(this);
    }

    /**
     * EventBus delivers every posted EnumValue here on the main thread, and the event type selects
     * the branch.
     */
    public void onEventMainThread(EnumValue event) {
        if (ChatEvent.kEventVoiceMessageNext == event.getType()) {
            if (event.getValue() == null || !(event.getValue() instanceof ChatMessage)) {
                return;
            } else {
                // Reference comparison, so only the controller holding this very ChatMessage
                // instance reacts.
                if (((ChatMessage) event.getValue()) != message) {
                    return;
                } else {
                    // An already-read message is not played; its end event is posted right away
                    // instead.
                    if (message.isReadVoice()) {
                        EnumValue eventEnd = new EnumValue(ChatEvent.kEventVoiceMessageEnd);
                        eventEnd.setValue(message);
                        EventBus.getDefault().post(eventEnd);
                        return;
                    }

                    // The toggle is skipped while this voice plays, so here it only ever starts
                    // playback.
                    if (voiceMessageView.isCurrentVoicePlaying()) {
                        return;
                    }
                    voiceMessageView.togglePlayback();
                }
            }
        } else if (ChatEvent.kEventDumpAdapter == event.getType()) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

    @Override
    protected void showContent() {
        voiceLayout.setVisibility(View.VISIBLE);
        refreshVoice();
    }

    @Override
    protected void findViews() {
        super.findViews();

        voiceReadView = (ImageView) rootView.findViewById(R.id.imvVoiceRead);
        voiceMessageView = (VoiceMessageView) rootView.findViewById(R.id.voiceMessageView);
    }

    @Override
    void addReportItem(ArrayList<XCEditSheet.Item> items) {
        // Id 8 is the report entry, offered only when the peer account exists, because
        // onMenuItemClick reads its id.
        if (!isSelf && message.getPeerAccount() != null) {
            items.add(new XCEditSheet.Item(8, context.getString(R.string.chat_report)));
        }
    }


    @Override
    void onMenuItemClick(int i) {
        // report
        if (8 == i) {
            ReportActivity.start(context, message.getMsgId(), message.getContent(), message.getPeerAccount().getId());
        }
    }


    private void refreshVoice() {
        // The unread dot stays visible until the message is marked read.
        if (message.isReadVoice()) {
            voiceReadView.setVisibility(View.GONE);
        } else {
            voiceReadView.setVisibility(View.VISIBLE);
        }

        // The display text carries the audio JSON that supplies the URL and duration for the
        // player.
        AudioInfo audioInfo = new AudioInfo().parseJson(message.getDisplayText());
        voiceMessageView.setVoice(audioInfo.getUrl(), audioInfo.getDuration());
        voiceMessageView.setOnVoicePlayerActionListener(new VoiceActionListener() {

            // Records whether the message was already read when the current playback started. It
            // begins as true, so a stop with no earlier start posts nothing.
            private boolean wasRead = true;

            @Override
            public void onVoiceAction(VoiceTarget voiceTarget, VoiceAction action) {
                ChatMessage msg = message;
                if (action == VoiceAction.kStart) {
                    wasRead = msg.isReadVoice();
                    // 将消息置为已读状态
                    msg.markVoiceRead();
                    msg.save(context);
                    voiceReadView.setVisibility(View.GONE);
                } else if (action == VoiceAction.kStop) {
                    // Only a first listen posts the end event: a message unread at kStart posts it
                    // at kStop, while a replay of a read message posts nothing.
                    if (wasRead) {
                        return;
                    }
                    EnumValue event = new EnumValue(ChatEvent.kEventVoiceMessageEnd);
                    event.setValue(msg);
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

}
