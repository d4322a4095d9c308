/*
 * Base for comment screens whose bottom bar switches between text input and hold-to-record voice.
 * Text goes straight to sendComment; a finished recording is moved into the record directory,
 * uploaded, and the returned URI is sent as a voice comment. Subclasses make the actual request,
 * give the reply target id and handle a sent comment. A replyComment set through showReplyTo makes
 * the next comment a reply, and it is cleared after a successful send, by the close button, or
 * when the keyboard hides over an empty text field in text mode. inputType holds 1 for the last
 * text send and 2 for voice.
 */
package cn.obvalia.talk.ui.base;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.audio.AudioInfo;
import cn.weldalor.audio.AudioUploader;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.dialog.AudioPermissionAlert;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.api.CommentApi;
import cn.obvalia.talk.ui.widget.voice.VoiceRecordPressAndHoldView;

import com.alvevel.reading.R;

import java.io.File;

public abstract class CommentInputActivity extends BaseActivity implements
    View.OnClickListener, DataSource.DataObserver, VoiceRecordPressAndHoldView.OnStatusChangeListener {

  protected QueryListView commentListView;
  /**
   * The comment being replied to; null means a top-level comment. It is read when sending, not
   * when chosen.
   */
  protected PodcastComment replyComment;
  protected View recordLayout;
  protected EditText inputView;
  /**
   * Set by subclasses and passed unchanged to sendCommentRequest.
   */
  protected int replyTargetType;
  protected int inputType;

  private View replyToLayout;
  private TextView replyToText;
  private ImageView closeButton;
  private ImageView voiceControlButton;
  private TextView sendButton;
  private Button recordButton;
  private VoiceRecordPressAndHoldView recordView;
  private String audioPath;
  private int audioDuration;
  /**
   * Set after a successful send so the next list refresh scrolls, once.
   */
  private boolean needScrollToBottom = false;
  private final Handler handler = new Handler();

  @Override
  protected boolean initData() {
    replyComment = null;
    return true;
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_comment_for_header;
  }

  @Override
  protected void getViews() {
    commentListView = (QueryListView) findViewById(R.id.qlComments);
    replyToLayout = findViewById(R.id.vgReplyTo);
    replyToText = (TextView) findViewById(R.id.tvReplyTo);
    closeButton = (ImageView) findViewById(R.id.imvClose);
    voiceControlButton = (ImageView) findViewById(R.id.imvVoiceControl);
    recordButton = (Button) findViewById(R.id.btnRecord);
    recordLayout = findViewById(R.id.vgRecord);
    sendButton = (TextView) findViewById(R.id.bnSend);
    inputView = (EditText) findViewById(R.id.etInput);
    recordView = (VoiceRecordPressAndHoldView) findViewById(R.id.recordView);
  }

  @Override
  protected void initViews() {
    findViewById(R.id.ivAddPhoto).setVisibility(View.GONE);
    sendButton.setVisibility(View.GONE);
    sendButton.setText(getString(R.string.my_news_reply));
    recordView.setShowTip(false);
    // Starts in text mode with empty input and no reply banner, and shows the send button hidden
    // just above.
    onDismiss();
  }

  private void onDismiss() {
    voiceControlButton.setImageResource(R.drawable.bg_start_voice_message);
    recordLayout.setVisibility(View.GONE);
    inputView.setVisibility(View.VISIBLE);
    sendButton.setVisibility(View.VISIBLE);

    replyToLayout.setVisibility(View.GONE);
    inputView.setText("");
  }

  @Override
  protected void registerListeners() {
    // Touches from both the record area and the button go to the record view, so holding either
    // one records.
    recordLayout.setOnTouchListener(recordView);
    recordButton.setOnTouchListener(recordView);
    recordView.setOnStatusChangeListener(this);

    voiceControlButton.setOnClickListener(this);
    sendButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
  }

  protected void showReplyTo(PodcastComment comment) {
    replyComment = comment;
    String hint = getString(R.string.reply_to_title, comment.getUser()
        .getDisplayName());
    replyToText.setText(hint);
    inputView.setHint(hint);
    // In voice mode the reply banner is shown; in text mode the keyboard opens instead and the
    // hint carries the reply target.
    if (recordLayout.getVisibility() == View.VISIBLE) {
      replyToLayout.setVisibility(View.VISIBLE);
    } else {
      DisplayUtil.showSoftInput(inputView, this);
    }
  }

  private void clearReplyTo() {
    replyComment = null;
    inputView.setHint("");
    replyToText.setText("");
    replyToLayout.setVisibility(View.GONE);
  }

  @AutoClick
  @Override
  public void onClick(View view) {
    ClickTracker.reportClick(view);
    int vId = view.getId();
    if (R.id.imvVoiceControl == vId) {
      toggleInputMode();
    } else if (R.id.bnSend == vId) {
        // A guest is sent to registration and nothing is sent.
        if (AppComponents.getAccount().isGuest()) {
            InputPhoneNumberActivity.openRegisterFromContext(this);
            return;
        }
        inputType = 1;
        sendComment(replyTargetType, inputView.getText().toString(), null, 0);
        return;
    } else if (R.id.imvClose == vId) {
      clearReplyTo();
    }
  }

  protected void toggleInputMode() {
    // GONE means text mode. Switching to voice hides the text field and keyboard; switching back
    // clears typed text and opens the keyboard.
    if (recordLayout.getVisibility() == View.GONE) {
      voiceControlButton.setImageResource(R.drawable.bg_start_text_message);
      recordLayout.setVisibility(View.VISIBLE);
      inputView.setVisibility(View.GONE);
      sendButton.setVisibility(View.GONE);

      if (replyComment != null) {
        replyToLayout.setVisibility(View.VISIBLE);
      }
      DisplayUtil.hideSoftInput(this);
    } else {
      voiceControlButton.setImageResource(R.drawable.bg_start_voice_message);
      recordLayout.setVisibility(View.GONE);
      inputView.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);
      replyToLayout.setVisibility(View.GONE);
      inputView.setText("");
      DisplayUtil.showSoftInput(inputView, this);
    }
  }

  private void sendComment(final int replyTargetType, String content,
                           String audioUrl, int audioDuration) {
    // With both empty there is nothing to send, so an empty tap makes no request and shows no
    // dialog.
    if (TextUtils.isEmpty(content) && TextUtils.isEmpty(audioUrl)) {
      return;
    }

    DisplayUtil.hideSoftInput(this);
    LoadingDialog.show(this);
    sendCommentRequest(replyTargetType, getReplyTargetId(), replyComment,
        audioUrl, audioDuration, content, new CommentApi.CommentAddCallback() {

          @Override
          public void onSuccess(PodcastComment comment) {
            LoadingDialog.dismiss(CommentInputActivity.this);
            needScrollToBottom = true;
            CommentInputActivity.this.onCommentSent(comment);
            // On success the reply state and text are reset; on failure both are kept so the user
            // can retry.
            clearReplyTo();
            inputView.setText("");
          }

          @Override
          public void onFailure(String hint) {
            LoadingDialog.dismiss(CommentInputActivity.this);
            ToastUtil.showMessage(hint);
          }
        });
  }

  @Override
  public void onBackPressed() {
    // An open audio permission alert takes the back press before the base class handling.
    if (AudioPermissionAlert.dismissIfShown(this)) {
      return;
    }
    super.onBackPressed();
  }

  @Override
  public void onRecordStatusChanged(VoiceRecordPressAndHoldView.RecordStatus status) {
    Logger.info("status: " + status);
    switch (status) {
      case kIdle:
      case kRecordSucc: {
        recordButton.setText(getString(R.string.hold_to_record));
        recordButton.setPressed(false);
        break;
      }
      case kRecording: {
        recordButton.setText(getString(R.string.release_to_end));
        recordButton.setPressed(true);
        break;
      }
      case kRecordWaitCancel: {
        recordButton.setText(getString(R.string.release_to_cancel));
        recordButton.setPressed(true);
        break;
      }
    }

    // Only a successful recording is uploaded; the other states just change the button text and
    // pressed look.
    if (VoiceRecordPressAndHoldView.RecordStatus.kRecordSucc == status) {
      uploadRecordedAudio();
    }
  }

  private void uploadRecordedAudio() {
    // The target name is the current milliseconds plus ".amr", and any file already at that path
    // is removed first.
    audioPath = AppComponents.getPathManager().getRecordDirectory() + System.currentTimeMillis() + ".amr";
    File file = new File(audioPath);
    if (file.exists()) {
      file.delete();
    }
    File scFile = new File(recordView.getRecordPath());

    boolean renameRet = scFile.renameTo(file);
    // If the rename fails, the recording is uploaded from its original path.
    if (!renameRet) {
      audioPath = scFile.getPath();
    }

    // The duration is read now and sent with the comment once the upload finishes.
    audioDuration = recordView.getDurationSecs();
    LoadingDialog.show(this);
    AudioUploader.uploadLiveAudio(audioPath, new AudioUploader.AudioUploadListener() {
      @Override
      public void onAudioUploadSuccess(String audioUri) {
        LoadingDialog.dismiss(CommentInputActivity.this);
        // Deletes the file at audioPath as the field stands when the callback runs.
        File file = new File(audioPath);
        file.delete();
        inputType = 2;
        // The upload reply is parsed as JSON and only its uri is sent, with no text, so the empty
        // check in sendComment passes on the URI alone.
        sendComment(replyTargetType, null, new AudioInfo().parseJson(audioUri).getUri(),
            audioDuration);
      }

      @Override
      public void onAudioUploadFailed(String hint) {
        LoadingDialog.dismiss(CommentInputActivity.this);
        ToastUtil.showMessage(hint);
      }
    });
  }

  protected abstract void deleteComment(int start, long replyTargetId,
                                          long listId, CommentApi.CommentActionCallback callback);

  /**
   * The loading dialog shown before this call is dismissed only in the callback, so
   * implementations should answer through it.
   */
  protected abstract void sendCommentRequest(int type, long replyTargetId,
                                          PodcastComment replyComment, String replyAudio, int audioDuration,
                                          String rawText, CommentApi.CommentAddCallback callback);

  protected abstract void onCommentDeleted(PodcastComment replyComment);


  protected abstract long getReplyTargetId();

  protected abstract void onCommentSent(PodcastComment comment);

  @Override
  public void onListRefreshed() {
    // The flag is cleared before posting, so only the first refresh after a send scrolls.
    if (needScrollToBottom) {
      this.needScrollToBottom = false;
      this.handler.post(new Runnable() {

        @Override
        public void run() {
          ListView listView = commentListView
              .getRefreshableView();
          // Posted so the selection applies after the list lays out its new data; it jumps to
          // position 2.
          listView.setSelection(2);
        }
      });
    }
  }

  @Override
  protected boolean needMonitorKeyboard() {
    return true;
  }

  @Override
  public void onKeyboardStateChange(boolean isKeyboardShowing, int showHeight) {
    // When the keyboard hides with empty text in text mode, the pending reply is dropped.
    if (!isKeyboardShowing && TextUtils.isEmpty(inputView.getText()) && !(recordLayout.getVisibility() == View.VISIBLE)) {
      clearReplyTo();
    }
  }
}
