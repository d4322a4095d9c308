/*
 * Runs one chat conversation inside ChatActivity. onCreate reads the ChatItem from the arguments,
 * gets a ChatSession from the chat manager and wraps it in a ChatMessageList, which a ChatAdapter
 * shows in the ListView. The lifecycle steps depend on each other: onActivityCreated wires the
 * views only when that list exists, onResume and onPause toggle the session's older/newer flags,
 * onStop saves the draft, and onDestroy removes the registrations. Typed text with @-mentions,
 * press-and-hold voice, pictures and shell-paper each end in a send on the session or in another
 * activity. List, group, EventBus and recorder callbacks move the list position, update the
 * navigation bar or chain voice playback.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MessageType;
import cn.weldalor.group.GroupManager;
import cn.weldalor.model.GroupInfo;
import cn.weldalor.net.NotificationHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.AtMemberListActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatAdapter;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.utils.LoadingAnimation;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.SingleChatApi;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOption;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.NavigationBar;
import cn.obvalia.talk.ui.widget.voice.VoiceRecordPressAndHoldView;
import com.alvevel.reading.R;
import com.alvevel.reading.shellpager.ShellPaperManager;
import com.alvevel.reading.shellpager.ui.SendShellPaperActivity;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.user.profile.UserProfileDetail;
import com.alvevel.ui.widgets.hint.BottomMultiStyleAdapter;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;

public class ClassChatFragment extends Fragment implements View.OnClickListener,
        DataSource.DataObserver, ChatSession.ChatListener,
        GroupManager.Listener,
        VoiceRecordPressAndHoldView.OnStatusChangeListener, AbsListView.OnScrollListener, View.OnTouchListener, ShellPaperManager.OnChangedListener {
    /**
     * Stored in preferences under "input_type" as its int value. kVice shows the press-and-hold
     * recorder and hides the edit box; kText does the reverse.
     */
    private enum InputType {
        kVice(1),
        kText(2);

        InputType(int value) { this.value = value; }

        /**
         * Linear search over the constants. Any int with no matching constant, such as 3, falls
         * back to kVice.
         */
        public static InputType fromValue(int value) {
            for (InputType item : values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }

            return kVice;
        }

        public int getValue() { return value; }

        final int value;
    }

    private void hidePhotoPanel() {
    }

    /**
     * Set once in onCreate. It is copied into lastOpenMillis there and again on every resume.
     */
    private long createdMillis;
    public long getCreatedMillis() {
        return createdMillis;
    }
    /**
     * Static, so every instance writes to it and it holds the creation time of whichever fragment
     * most recently reached the setup or onResume() step.
     */
    public static long lastOpenMillis;

    /**
     * Starts true, so the first layout pass without a keyboard records a change to false, which
     * onKeyboardChanged ignores. Only a later rise to true scrolls the list.
     */
    private boolean keyboardShown = true;
    private ViewGroup rootView;
    private ListView messageListView;
    private ChatSession chatSession;
    private ChatMessageList messageList;
    private ChatItem chatInfo;
    ChatAdapter listAdapter;
    private View groupItemPanel;
    private EditText inputEdit;
    private TextView sendButton;
    /**
     * Set just before the draft is written into the edit box, so the watcher skips that one
     * programmatic change. afterTextChanged resets it.
     */
    private boolean suppressTextWatcher;
    /**
     * Keyed by user id and passed with the next text send. insertMention adds to it, and it is
     * cleared when the box empties in a group chat.
     */
    private final LongSparseArray<UserInfo> mentionedMembers = new LongSparseArray<>();

    private View recordContainer;
    private Button recordButton;
    private View inputContainer;
    private VoiceRecordPressAndHoldView recordView;
    private ImageView addPhotoView;
    private ImageView voiceControlView;

    /**
     * Recomputed whenever scrolling stops and forced true when the keyboard opens. onListUpdate
     * reads it to decide whether to follow new rows.
     */
    private boolean isAtBottom;
    /**
     * Index just after a typed '@'. insertMention places the picked name there, or removes the '@'
     * before it.
     */
    private int mentionCursor = 0;
    private View loadingContainer;
    private ImageView loadingIcon;
    private ChatManager messageService;
    private View noticeContainer;
    private TextView noticeText;
    private HintTextView shellPaperNoticeView;
    private TextView shellPaperView;
    private InputType inputType;

    /**
     * Adapter row count captured when the top row is reached. onListUpdate subtracts it from the
     * new count to find the row that was first before history loaded.
     */
    private int historyCount = 0;
    private TextView cameraView;
    private TextView photoView;
    private TextView bonusView;
    /**
     * Content to send once while the views are set up. setupInputViews moves it to a local and
     * nulls this field before sending.
     */
    private ShareItem shareContent;
    private ImageView shellPaperHotIcon;

    private boolean shouldHideShellPaperNotice() {
        return true;
    }

    private boolean shouldHideShellPaperHot() {
        return true;
    }

    /**
     * The argument keys must match the reads in onCreate(Bundle) and setupInputViews. "show_history" is
     * read with a default of true and "confirm" with false.
     */
    public static ClassChatFragment newInstance(ChatItem chatInfo, ShareItem content, boolean confirm, boolean showHistory) {
        ClassChatFragment fragment = new ClassChatFragment();

        Bundle args = new Bundle();
        args.putSerializable("chat_info", chatInfo);
        args.putSerializable("content", content);
        args.putBoolean("confirm", confirm);
        args.putBoolean("show_history", showHistory);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lastOpenMillis is set here and again in onResume() from createdMillis.
        createdMillis = System.currentTimeMillis();
        lastOpenMillis = createdMillis;
        // A non-null savedInstanceState means the fragment is being recreated, so the pending
        // share is dropped and not sent a second time.
        shareContent = savedInstanceState == null ? (ShareItem) getArguments().getSerializable("content") : null;
        // If the argument is not a ChatItem, onCreate returns with chatSession and messageList
        // still null. onActivityCreated, onResume, onPause and onStop then check messageList and
        // skip their work.
        Serializable chatInfo = getArguments().getSerializable("chat_info");
        if (chatInfo instanceof ChatItem) {
            this.chatInfo = (ChatItem) chatInfo;

            SingleChatApi.openSingleChat(this.chatInfo);

        } else {
            return;
        }

        suppressTextWatcher = false;

        messageService = AppComponents.getChatManager();
        chatSession = messageService.getHelper(this.chatInfo);
        // A missing session also stops setup before the listener, EventBus and ShellPaperManager
        // registrations, so messageList stays null.
        if (chatSession == null) {
            return;
        }
        chatSession.setListener(this);
        messageList = new ChatMessageList(chatSession, getArguments().getBoolean("show_history", true));
        // EventBus refuses a second register of the same subscriber, so it is registered only
        // once. onDestroy() unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ShellPaperManager.getInstance().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_group_chat, container, false);

        messageListView = (ListView) view.findViewById(R.id.lvMessage);
        groupItemPanel = view.findViewById(R.id.viewItemGroup);
        inputEdit = (EditText) view.findViewById(R.id.etInput);
        sendButton = (TextView) view.findViewById(R.id.bnSend);
        recordButton = (Button) view.findViewById(R.id.btnRecord);
        recordContainer = view.findViewById(R.id.vgRecord);
        addPhotoView = (ImageView) view.findViewById(R.id.ivAddPhoto);
        voiceControlView = (ImageView) view.findViewById(R.id.imvVoiceControl);
        loadingIcon = (ImageView) view.findViewById(R.id.imvLoading);
        cameraView = (TextView) view.findViewById(R.id.tvCamera);
        photoView = (TextView) view.findViewById(R.id.tvPhoto);
        bonusView = (TextView) view.findViewById(R.id.tvBonus);

        loadingContainer = view.findViewById(R.id.vgLoading);
        inputContainer = view.findViewById(R.id.vgInput);
        recordView = (VoiceRecordPressAndHoldView) view.findViewById(R.id.recordView);

        rootView = (ViewGroup) view.findViewById(R.id.rootView);
        noticeContainer = view.findViewById(R.id.vgNotice);
        noticeText = (TextView) view.findViewById(R.id.tvNotice);
        shellPaperNoticeView = (HintTextView) view.findViewById(R.id.tvShellPaperNotice);
        shellPaperHotIcon = (ImageView) view.findViewById(R.id.img_shell_paper_hot);
        shellPaperView = (TextView) view.findViewById(R.id.tvShellPaper);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a message list (bad arguments or no session), no adapter, listeners or keyboard
        // watcher are created.
        if (messageList == null) {
            return;
        }

        // The adapter is created here before bindListeners registers this fragment on the message
        // list, so list callbacks that use listAdapter find it already set.
        setupInputViews();

        bindListeners();

        listenKeyboardChange();
    }

    /**
     * Detects the soft keyboard indirectly, from the root view height on every global layout pass.
     * Only a change in the computed state reaches onKeyboardChanged.
     */
    private void listenKeyboardChange() {
        if (rootView == null) {
            return;
        }

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() == null) {
                    return;
                }

                // the keyboard counts as shown when the root view is more than 100dp shorter than the screen
                boolean hasKeyboard = DisplayUtil.getScreenHeight(getActivity()) - rootView.getHeight() > DisplayUtil.dpToPx(100f, getActivity());
                if (keyboardShown == hasKeyboard) {
                    return;
                }
                keyboardShown = hasKeyboard;
                onKeyboardChanged(keyboardShown);
            }
        });
    }

    /**
     * Opening the keyboard marks the list as at the bottom and jumps to the last row, so later
     * updates keep following it. Closing the keyboard changes nothing. This relies on listAdapter
     * already existing, which holds because the watcher is added after setupInputViews.
     */
    private void onKeyboardChanged(boolean keyboardShown) {
        if (keyboardShown) {
            isAtBottom = true;
            scrollToPosition(listAdapter.getCount() - 1, 0);
        }
    }

    /**
     * Builds the adapter and the text watcher, restores the draft, sends any pending share, and
     * chooses between the normal input bar and the single-button layout.
     */
    private void setupInputViews() {
        loadingContainer.setVisibility(View.GONE);
        // The spinner animates while its container stays hidden. The container is shown only when
        // a history load starts in onScrollStateChanged.
        loadingIcon.startAnimation(LoadingAnimation.getSpinAnimation());

        // For these chats the list is anchored above the button bar and the input bar is hidden.
        // The button opens the user-question web page instead.
        if (isSpecialChat()) {
            ((RelativeLayout.LayoutParams) messageListView.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.vgButton);
            getView().findViewById(R.id.vgButton).setVisibility(View.VISIBLE);
            inputContainer.setVisibility(View.GONE);

            TextView tvButton = (TextView) getView().findViewById(R.id.tvButton);
            tvButton.setText(R.string.read_user_me_question);
            tvButton.setGravity(Gravity.CENTER);
            tvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The click can arrive after the activity is gone, and then no page is opened.
                    if (BaseActivity.isDestroy(getActivity())) return;

                    WebViewActivity.open(getActivity(), WebPage.kUserQuestion.getUrl());
                }
            });
        }

        // The banner text comes from online config. An empty or missing value, or any chat that is
        // not a group chat, hides the banner.
        String notice = AppComponents.getOnlineConfig().getStringOrDefault("class_chat_notice", "");
        if (!TextUtils.isEmpty(notice) && chatInfo.getChatType() == ChatType.kGroupChat) {
            noticeContainer.setVisibility(View.VISIBLE);
            noticeText.setText(notice);
        } else {
            noticeContainer.setVisibility(View.GONE);
        }

        addPhotoView.setImageResource(R.drawable.bn_im_add);
        bonusView.setVisibility(View.INVISIBLE);
        recordView.setShowTip(false);

        // scrollToPosition sets this adapter on the ListView on every call. The call below
        // attaches it for the first time.
        listAdapter = new ChatAdapter(getActivity(), messageList, ChatAdapter.ChatMode.kInChat);
        listAdapter.setTouchListener(this);
        scrollToPosition(listAdapter.getCount() - 1, 0);

        inputEdit.addTextChangedListener(new TextWatcher() {
            // Index of a separator the user just deleted, recorded in beforeTextChanged and used
            // in afterTextChanged. -1 means nothing is pending.
            private int mentionStart = -1;

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                if (suppressTextWatcher) {
                    return;
                }

                // deleting the separator after a mention removes the whole mention
                if (!TextUtils.isEmpty(text) && after == 0 && count == 1 && '\u2005' == text.charAt(start)) {
                    mentionStart = start;
                }
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (suppressTextWatcher) {
                    return;
                }

                // Only a single typed '@' in a group chat opens the member picker, so pasting text
                // that contains '@' does not. insertMention with insertByAt false later puts the
                // chosen name at mentionCursor.
                if (!TextUtils.isEmpty(text) && chatInfo.getChatType() == ChatType.kGroupChat && before == 0 && count == 1 && '@' == text.charAt(start)) {
                    mentionCursor = start + 1;
                    AtMemberListActivity.start(getActivity(), chatInfo.getId(), 1001);
                }

            }

            @Override
            public void afterTextChanged(Editable text) {
                // The flag covers exactly one afterTextChanged, the draft write below. Resetting
                // it here lets the next user edit be handled normally.
                if (suppressTextWatcher) {
                    suppressTextWatcher = false;
                    return;
                }

                // Non-empty text swaps the add button for the send button. Empty text swaps them
                // back.
                if (!TextUtils.isEmpty(text)) {
                    sendButton.setVisibility(View.VISIBLE);
                    addPhotoView.setVisibility(View.GONE);

                    // Example: the box holds "@Ann" followed by the separator at index 4. Deleting
                    // the separator leaves "@Ann" with mentionStart 4. The last '@' before index 4
                    // is at 0, so delete(0, 4) removes the whole mention.
                    if (mentionStart >= 0 && mentionStart <= text.length()) {
                        CharSequence mentionText = text.subSequence(0, mentionStart);
                        int atStart = mentionText.toString().lastIndexOf("@");
                        if (atStart >= 0 && atStart <= mentionStart) {
                            inputEdit.getText().delete(atStart, mentionStart);
                        }
                        mentionStart = -1;
                    }
                } else {
                    sendButton.setVisibility(View.GONE);
                    addPhotoView.setVisibility(View.VISIBLE);

                    if (chatInfo.getChatType() == ChatType.kGroupChat) {
                        // An emptied box, including the clear after a successful send, drops every
                        // pending mention in a group chat so none carries over to the next
                        // message.
                        mentionedMembers.clear();
                    }
                }
            }
        });

        // The flag makes the watcher skip this programmatic text change.
        if (!TextUtils.isEmpty(chatInfo.getDraft())) {
            suppressTextWatcher = true;
            inputEdit.setText(chatInfo.getDraft());
        }

        // Any touch on the edit box closes the extra-items panel. Returning false lets the
        // EditText still take focus and place the cursor.
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                groupItemPanel.setVisibility(View.GONE);
                return false;
            }
        });

        // The field is cleared before sending, so the share goes out at most once even if setup
        // runs again.
        final ShareItem share = shareContent;
        shareContent = null;
        if (share != null) {
            // With "confirm" set, the share is sent only if the user accepts the dialog. Otherwise
            // it is sent at once.
            if (getArguments().getBoolean("confirm", false)) {
                SDAlertDlg.show(getString(R.string.course_servicer_send_course_tip),
                        getActivity(), new SDAlertDlg.OnConfirmListener() {
                            @Override
                            public void onConfirm(boolean confirmed) {
                                if (confirmed) {
                                    chatSession.sendMedia(share.getType(),
                                            share.isChecked(), share.getContent(), 1);
                                }
                            }
                        });
            } else {
                chatSession.sendMedia(share.getType(), share.isChecked(), share.getContent(), 1);
            }
        }

        if (!shouldHideShellPaperNotice()) {
            new HintAttrBuilder(getActivity())
                    .setBg(ContextCompat.getColor(getActivity(), R.color.red_bg), DisplayUtil.dpToPx(18f, getActivity()))
                    .setMaxWidth(DisplayUtil.dpToPx(150f, getActivity()))
                    .setText(getString(R.string.shell_paper_notice))
                    .setTextColor(Color.WHITE)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setHint(R.drawable.shell_paper_notice_hint)
                    .setHintLocation(0.8f)
                    .setLineSpace(3)
                    .setStyleAdapter(new BottomMultiStyleAdapter())
                    .setTextSize(12)
                    .build(shellPaperNoticeView);

            shellPaperNoticeView.setVisibility(View.VISIBLE);
        } else {
            shellPaperNoticeView.setVisibility(View.GONE);
        }

        refreshShellPaperHot();
    }

    /**
     * When hidden, the bitmap is also cleared from the icon. When shown, the image is loaded
     * through the app image loader.
     */
    private void refreshShellPaperHot() {
        if (shouldHideShellPaperHot()) {
            shellPaperHotIcon.setVisibility(View.GONE);
            shellPaperHotIcon.setImageBitmap(null);
        } else {
            shellPaperHotIcon.setVisibility(View.VISIBLE);
            AppComponents.getImageLoader().loadImage(R.drawable.icon_shell_paper_hot, shellPaperHotIcon);
        }
    }

    /**
     * This fragment handles clicks on the send, add, voice toggle, photo, bonus, camera and
     * shell-paper views. Touches on the record area and record button go to the recorder view. The
     * group listener is added only for group chats, while onDestroy removes it for every chat.
     */
    private void bindListeners() {
        sendButton.setOnClickListener(this);
        messageList.addListener(this);
        messageListView.setOnScrollListener(this);
        messageListView.setOnTouchListener(this);
        addPhotoView.setOnClickListener(this);
        voiceControlView.setOnClickListener(this);
        recordContainer.setOnTouchListener(recordView);
        recordButton.setOnTouchListener(recordView);
        recordView.setOnStatusChangeListener(this);
        photoView.setOnClickListener(this);
        bonusView.setOnClickListener(this);
        cameraView.setOnClickListener(this);

        if (chatInfo.getChatType() == ChatType.kGroupChat) {
            GroupManager.getInstance().addListener(this);
        }
        shellPaperView.setOnClickListener(this);
    }

    /**
     * Casts the host to ChatActivity. Returns null when the fragment is detached.
     */
    private NavigationBar getNavigationBar() {
        if (getActivity() == null) {
            return null;
        }

        return ((ChatActivity) getActivity()).getNavBar();
    }

    /**
     * Clears both session flags here; onPause() sets them back to true.
     */
    @Override
    public void onResume() {
        super.onResume();

        lastOpenMillis = createdMillis;

        if (messageList == null) {
            return;
        }

        chatSession.setHasOlder(false);
        chatSession.setHasNewer(false);

        if (getActivity() != null) {
            // Cancels the notification whose id is this chat's id narrowed to int, because the
            // chat is now on screen.
            NotificationHelper.cancelNotification(getActivity(), (int) (chatSession.getChatId()));
        }

        if (chatInfo.getChatType() == ChatType.kGroupChat) {
            listAdapter.notifyDataSetChanged();
        }

        // Reads the saved input mode, defaulting to voice. It is applied here only when the page
        // is visible to the user; otherwise setUserVisibleHint applies it later.
        inputType = InputType.fromValue(AppComponents.getPrefs().getInt("input_type", InputType.kVice.getValue()));
        if (getUserVisibleHint()) {
            switchInputType(inputType, false);
        }
    }

    /**
     * Applies the stored input mode when the page becomes visible and the fragment is attached. If
     * inputType is still null and the chat is not text-only, switchInputType matches neither mode
     * and changes nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (getActivity() != null) {
                switchInputType(inputType, false);
            }
        }
    }

    /**
     * EventBus delivers this handler on the main thread, as its name requires. It only reacts to
     * the end of voice playback, to chain to the next received voice message.
     */
    public void onEventMainThread(EnumValue e) {
        if (ChatAdapter.ChatEvent.kEventVoiceMessageEnd == e.getType()) {
            if (e.getValue() == null || !(e.getValue() instanceof ChatMessage)) {
                return;
            }

            if (messageList == null) {
                return;
            }

            ChatMessage chatMessage = (ChatMessage) e.getValue();
            int index = messageList.findIndex(chatMessage);
            if (index >= 0) {
                // play the next received voice message after the one that just ended
                while (++index < messageList.getCount()) {
                    ChatMessageList.ChatListItem item = messageList.getItem(index);
                    if (item.type == ChatMessageList.ChatItemType.kMessageReceived && item.message.getMessageType() == MessageType.kVoice) {
                        EnumValue event = new EnumValue(ChatAdapter.ChatEvent.kEventVoiceMessageNext);
                        event.setValue(item.message);
                        EventBus.getDefault().post(event);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called through DataSource.DataObserver. The null check covers calls made before
     * setupInputViews has created the adapter.
     */
    @Override
    public void onChanged() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (messageList == null) {
            return;
        }

        chatSession.setHasOlder(true);
        chatSession.setHasNewer(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (messageList == null) {
            return;
        }

        // Saved with the session on every stop, so typed text survives leaving the screen. An
        // empty box saves an empty string.
        String draft = inputEdit.getText() == null ? "" : inputEdit.getText().toString();
        messageService.updateChatDraft(chatSession, draft);
    }

    /**
     * Undoes the registrations from onCreate(Bundle) and bindListeners. kEventDumpAdapter is posted only
     * after this fragment has left EventBus, so it does not receive it itself.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed for every chat type, even though only group chats added this listener.
        AppComponents.getGroupManager().removeListener(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (messageList != null) {
            messageList.removeListener(this);
            // Undoes the observer registration from bindListeners and the list's own registration.
            messageList.unregister();
        }
        if (chatSession != null) {
            // Clearing the listener stops session callbacks from reaching a destroyed fragment.
            chatSession.setListener(null);
        }
        EventBus.getDefault().post(new EnumValue(ChatAdapter.ChatEvent.kEventDumpAdapter));
        ShellPaperManager.getInstance().removeListener(this);
    }

    @Override
    @AutoClick
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        // Dispatches on the id of the clicked view. Ids not listed below do nothing.
        int id = v.getId();

        if (R.id.bnSend == id) {
            // The send click is reported only when the host is a ChatActivity with tabs enabled.
            if (getActivity() != null && getActivity() instanceof ChatActivity && ((ChatActivity) getActivity()).isTabsEnabled()) {
                ShareReport.reportEvent(TalkApplication.getInstance(), "Class_Event", "点击发送按钮");
            }
            sendTextMessage();
        } else if (R.id.ivAddPhoto == id) {
            // The add button toggles the extra-items panel and the keyboard in opposite
            // directions, so both are never open together.
            if (groupItemPanel.getVisibility() == View.GONE) {
                groupItemPanel.setVisibility(View.VISIBLE);
                DisplayUtil.hideKeyboard(getActivity());
            } else {
                groupItemPanel.setVisibility(View.GONE);
                DisplayUtil.showKeyboard(inputEdit, getActivity());
            }
            hidePhotoPanel();
            shellPaperNoticeView.setVisibility(View.GONE);
        } else if (R.id.imvVoiceControl == id) {
            // Flips between the two modes. Switching to text also opens the keyboard.
            if (inputType == InputType.kText) {
                switchInputType(InputType.kVice, true);
            } else {
                switchInputType(InputType.kText, true);
            }
        } else if (R.id.tvPhoto == id) {
            // Group chats may block pictures through canSendPicture. In that case a toast is shown
            // and no picker opens.
            if (!canSendPicture()) {
                ToastUtil.show("升级初级水手后才有发照片的权限哦～");
                return;
            }

            groupItemPanel.setVisibility(View.GONE);

            PictureSelectOption option = new PictureSelectOption();
            option.scene = PictureSelectOption.PickerScene.kChatImage;
            SelectLocalPicturesActivity.launch(getActivity(), option, 1000);
        } else if (R.id.tvBonus == id || R.id.tvShellPaper == id) {
            groupItemPanel.setVisibility(View.GONE);
            // the send form: type 1 for a group (bussid its dialog id), 0 for one user
            startActivity(new Intent(getActivity(), SendShellPaperActivity.class)
                    .putExtra("type", chatInfo.getChatType() == ChatType.kGroupChat ? 1 : 0)
                    .putExtra("bussid", chatInfo.getId()));
        } else if (R.id.tvCamera == id) {
            if (!canSendPicture()) {
                ToastUtil.show("升级初级水手后才有发照片的权限哦～");
                return;
            }

            groupItemPanel.setVisibility(View.GONE);

            PictureSelectOption option = new PictureSelectOption();
            // The camera path limits the pick to one image and opens the camera directly. It uses
            // the same request code, 1000, as the gallery picker.
            option.maxCount = 1;
            option.scene = PictureSelectOption.PickerScene.kChatImage;
            option.openCameraDirectly = true;

            SelectLocalPicturesActivity.launch(getActivity(), option, 1000);
        } else if (R.id.tvShellPaperNotice == id) {
            // Tapping the shell-paper banner behaves like tapping the add button.
            addPhotoView.performClick();
        }
    }

    /**
     * Chats that are not group chats always allow pictures. In a group chat, total flowers must
     * reach the online threshold, which defaults to 0. Example: with a threshold of 50, a profile
     * with 30 flowers returns false. A missing profile counts as 0 flowers, so any positive
     * threshold blocks it.
     */
    private boolean canSendPicture() {
        if (chatInfo.getChatType() != ChatType.kGroupChat) {
            return true;
        }

        UserProfileDetail profile = SelfProfileManager.getInstance().getProfile();
        long flower = 0;
        if (profile != null) {
            flower = profile.getFlowers().getTotal();
        }

        int threshold = AppComponents.getOnlineConfig().getInt("send_picture_flower_threshold", 0);

        if (flower < threshold) {
            return false;
        }

        return true;
    }

    /**
     * Text-only chats force text mode and hide the voice toggle. Other chats show the toggle and
     * keep the requested mode.
     */
    private InputType resolveInputType(InputType inputType) {
        if (isTextOnlyChat()) {
            if (voiceControlView != null) {
                voiceControlView.setVisibility(View.GONE);
            }
            return InputType.kText;
        }

        if (voiceControlView != null) {
            voiceControlView.setVisibility(View.VISIBLE);
        }

        return inputType;
    }

    /**
     * Special chats keep their input bar hidden and return without changes. Voice mode always
     * hides the keyboard, while text mode opens it only when shouldShowKeyboard is true. The
     * resulting mode is saved to preferences so the next onResume restores it.
     */
    private void switchInputType(InputType newType, boolean shouldShowKeyboard) {
        if (isSpecialChat()) {
            return;
        }

        InputType finalInputType = resolveInputType(newType);

        if (finalInputType == InputType.kVice) {
            voiceControlView.setImageResource(R.drawable.bg_start_text_message);
            recordContainer.setVisibility(View.VISIBLE);
            inputEdit.setVisibility(View.GONE);
            DisplayUtil.hideKeyboard(getActivity());
            inputType = InputType.kVice;
        } else if (finalInputType == InputType.kText) {
            voiceControlView.setImageResource(R.drawable.bg_start_voice_message);
            recordContainer.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            if (shouldShowKeyboard) {
                DisplayUtil.showKeyboard(inputEdit, getActivity());
            }
            inputType = InputType.kText;
        }

        // A null mode is not written, so the stored preference keeps its last value.
        if (inputType != null) {
            SharedPreferences prefs = AppComponents.getPrefs();
            prefs.edit().putInt("input_type", inputType.getValue()).apply();
        }
    }

    // these chats show a single button instead of the input bar
    private boolean isSpecialChat() {
        return chatInfo != null && (chatInfo.getId() == 602244 || chatInfo.getId() == 2001);
    }

    /**
     * Matches a single fixed chat id. resolveInputType then forces text input for it.
     */
    private boolean isTextOnlyChat() {
        return chatInfo != null && chatInfo.getId() == 10169983;
    }

    /**
     * If sendTextMention returns false, the text stays in the box so the user can send again. On
     * success the box is cleared, and the watcher then drops the mentions in a group chat.
     */
    private void sendTextMessage() {
        String msg = inputEdit.getText().toString();
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (!chatSession.sendTextMention(mentionedMembers, msg, 1)) {
            return;
        }
        inputEdit.setText("");
    }

    /**
     * Sets the adapter again on every call, hides the loading bar, and places the given row offset
     * pixels below the top of the list.
     */
    private void scrollToPosition(int position, int offset) {
        Logger.info("scrollMessageListToPosition " + position);

        messageListView.setAdapter(listAdapter);
        loadingContainer.setVisibility(View.GONE);
        messageListView.setSelectionFromTop(position, offset);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Shared by the message list and the adapter rows. While the item panel is open, the first
     * touch closes it and the keyboard and is consumed, so the list does not also scroll or click.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (groupItemPanel.getVisibility() == View.VISIBLE) {
            DisplayUtil.hideKeyboard(getActivity());
            groupItemPanel.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Example: with 20 rows and last visible position 19, 19 + 1 == 20, so the list counts
            // as at the bottom.
            isAtBottom = messageListView.getLastVisiblePosition() + 1 == messageListView.getCount();

            // Reaching the top row stores the current count before requesting history. The loading
            // bar is shown only if a load actually started.
            if (view.getFirstVisiblePosition() == 0) {
                historyCount = listAdapter.getCount();
                if (messageList.loadMoreIfNeeded()) {
                    loadingContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Follows new rows when at the bottom. After a history load it keeps the earlier first row in
     * view; otherwise the position is left alone. Example: 20 rows before and 35 after a load puts
     * row 15 at the top, offset by the loading bar's height. Because scrollToPosition hides the
     * loading bar, the history branch runs once per load.
     */
    @Override
    public void onListUpdate() {
        listAdapter.notifyDataSetChanged();
        if (isAtBottom) {
            scrollToPosition(listAdapter.getCount() - 1, 0);
        } else if (loadingContainer.getVisibility() == View.VISIBLE) {
            // keep the previously first message in place after older messages were loaded
            scrollToPosition(listAdapter.getCount() - historyCount, loadingContainer.getMeasuredHeight());
        }
    }

    /**
     * When the user is no longer a member, the group-info icon is cleared and the activity closes.
     * Otherwise the icon and the group name in the navigation bar are refreshed.
     */
    @Override
    public void onGroupsChanged() {
        GroupInfo groupInfo = AppComponents.getGroupManager().getGroup(chatInfo.getId());
        if (!groupInfo.isMember()) {
            if (getNavigationBar() != null) {
                getNavigationBar().setRightImageResource(0);
            }

            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            if (getNavigationBar() != null) {
                getNavigationBar().setRightImageResource(R.drawable.icon_group_info);
                getNavigationBar().setLeftText(groupInfo.getGroupName());
            }
        }
    }

    /**
     * The button label and pressed state mirror the recorder's status. A successful recording is
     * sent right away.
     */
    @Override
    public void onRecordStatusChanged(VoiceRecordPressAndHoldView.RecordStatus status) {
        switch (status) {
            case kIdle:
            case kRecordSucc:
                recordButton.setText(getString(R.string.hold_to_record));
                recordButton.setPressed(false);
                break;
            case kRecording:
                recordButton.setText(getString(R.string.release_to_end));
                recordButton.setPressed(true);
                break;
            case kRecordWaitCancel:
                recordButton.setText(getString(R.string.release_to_cancel));
                recordButton.setPressed(true);
                break;
        }

        if (VoiceRecordPressAndHoldView.RecordStatus.kRecordSucc == status) {
            sendRecordedVoice();
        }
    }

    /**
     * Moves the recording to a file in the record directory named by the current time in
     * milliseconds with an .amr extension. Any existing file with that name is deleted first so
     * the move does not collide with it.
     */
    private void sendRecordedVoice() {
        String filePath = AppComponents.getPathManager().getRecordDirectory() +
                System.currentTimeMillis() + ".amr";

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        // fall back to the original recording if it cannot be moved
        File recordFile = new File(recordView.getRecordPath());
        if (!recordFile.renameTo(file)) {
            filePath = recordFile.getPath();
        }
        // Duration comes from the recorder in whole seconds and is sent together with the path.
        int secs = recordView.getDurationSecs();
        chatSession.sendVoice(filePath, secs, 1);
    }


    public void insertMention(UserInfo mention, boolean insertByAt) {
        if (inputEdit == null) {
            return;
        }

        if (mention != null) {
            UserInfo oldMention = this.mentionedMembers.get(mention.getId());
            if (oldMention == null) {
                if (insertByAt) {
                    inputEdit.append("@" + mention.getName() + "\u2005");
                } else {
                    inputEdit.getText().insert(mentionCursor, mention.getName() + "\u2005");
                }

                this.mentionedMembers.put(mention.getId(), mention);
            } else if (!insertByAt) {
                inputEdit.getText().delete(mentionCursor - 1, mentionCursor);
            }
        }
    }

    public ChatSession getChatSession() {
        return chatSession;
    }

    public ChatMessageList getMessageList() {
        return messageList;
    }

    /**
     * Needs listAdapter, which exists only after onActivityCreated has run with a message list.
     */
    public void refreshMessages() {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Reports an analytics event for text, picture and voice messages. Other types report nothing.
     */
    @Override
    public void onMessageChanged(MessageType messageType) {
        if (messageType == MessageType.kText) {
            ShareReport.reportEvent(TalkApplication.getInstance(), "Msg_Chat", "文字消息发送成功");
        } else if (messageType == MessageType.kPicture) {
            ShareReport.reportEvent(TalkApplication.getInstance(), "Msg_Chat", "照片发送成功");
        } else if (messageType == MessageType.kVoice) {
            ShareReport.reportEvent(TalkApplication.getInstance(), "Msg_Chat", "语音消息发送成功");
        }
    }

    /**
     * Reports an analytics event under "Msg_List" each time the session signals a list change.
     */
    @Override
    public void onListChanged() {
        ShareReport.reportEvent(TalkApplication.getInstance(), "Msg_List", "成功@某人");
    }
}
