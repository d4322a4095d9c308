/*
 * Comment and reply composer with a text field, a press-and-hold voice recorder and a single photo
 * preview, all inflated into this FrameLayout. Each constructor runs the same sequence: inflate,
 * clear the reply target, look up views, set defaults and wire listeners. The lookups must come
 * after inflation. Clicks are dispatched by view id in onClick. A finished recording is moved into
 * the path manager's directory and announced through CommentViewListener. Submissions pass the
 * reply target, text or voice URI, duration and the live imagePaths list to the same listener.
 * Voice goes out only when the host calls submitVoice after onRecordSaved.
 */
package cn.obvalia.talk.ui.widget.comment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.BitmapUtils;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableLoader;
import cn.weldalor.audio.AudioInfo;
import cn.weldalor.message.comment.PodcastComment;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.widget.voice.VoiceRecordPressAndHoldView;

import com.alvevel.reading.R;

import java.io.File;
import java.util.ArrayList;

public class CommentView extends FrameLayout implements View.OnClickListener,
        VoiceRecordPressAndHoldView.OnStatusChangeListener {

    private VoiceRecordPressAndHoldView recordView;

    private View replyToLayout;
    private TextView replyToText;
    private ImageView closeButton;

    private ImageView addPhotoButton;
    private ImageView voiceControlButton;

    private Button recordButton;
    private View voiceLayout;
    private TextView sendButton;
    private EditText inputEdit;


    private PodcastComment replyComment;
    /**
     * submit hands this same list instance to the listener. A later clearComment or delete click
     * therefore empties what the listener received, if it kept the reference.
     */
    protected final ArrayList<String> imagePaths = new ArrayList<>();
    private ImageView deleteButton;
    private ViewGroup photoLayout;
    private ImageView photoView;

    /**
     * saveRecording sets this field and recordDuration, and submitVoice reads both later, so they
     * describe the most recent successful recording.
     */
    private String recordPath;
    private int recordDuration;
    private CommentViewListener listener;

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getViews searches the inflated layout, so inflateLayout must run first or every lookup
        // returns null.
        inflateLayout(context);
        clearReplyComment();
        getViews();
        initDefaults();
        bindListeners();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CommentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
        clearReplyComment();
        getViews();
        initDefaults();
        bindListeners();
    }

    /**
     * Subclasses may inflate another layout, but it must contain every id looked up in getViews.
     * Otherwise initDefaults and bindListeners fail on null views.
     */
    protected void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_comment, this);
    }


    private void clearReplyComment() {
        this.replyComment = null;
    }

    private void getViews() {
        replyToLayout = findViewById(R.id.vgReplyTo);
        replyToText = (TextView) findViewById(R.id.tvReplyTo);
        closeButton = (ImageView) findViewById(R.id.imvClose);
        deleteButton = (ImageView) findViewById(R.id.ivDelete);
        addPhotoButton = (ImageView) findViewById(R.id.ivAddPhoto);
        voiceControlButton = (ImageView) findViewById(R.id.imvVoiceControl);
        recordButton = (Button) findViewById(R.id.btnRecord);
        voiceLayout = findViewById(R.id.vgRecord);
        sendButton = (TextView) findViewById(R.id.bnSend);
        inputEdit = (android.widget.EditText) findViewById(R.id.etInput);
        recordView = (VoiceRecordPressAndHoldView) findViewById(R.id.recordView);
        photoLayout = (ViewGroup) findViewById(R.id.vgPhoto);
        photoView = (ImageView) findViewById(R.id.ivPhoto);
    }

    private void initDefaults() {
        sendButton.setText(getContext().getString(R.string.my_news_reply));
        recordView.setShowTip(false);
    }

    private void bindListeners() {
        // Both the record area and the record button forward their touches to recordView, so
        // holding either one records. The status changes come back through onRecordStatusChanged.
        voiceLayout.setOnTouchListener(recordView);
        recordButton.setOnTouchListener(recordView);
        recordView.setOnStatusChangeListener(this);
        voiceControlButton.setOnClickListener(this);
        addPhotoButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    public void setActionsVisible(boolean visible) {
        if (visible) {
            addPhotoButton.setVisibility(VISIBLE);
            sendButton.setVisibility(VISIBLE);
        } else {
            addPhotoButton.setVisibility(GONE);
            sendButton.setVisibility(GONE);
        }
    }

    /**
     * Returns to text mode and empties the field, but leaves the reply target and selected images
     * as they are.
     */
    public void resetInput() {
        voiceControlButton.setImageResource(R.drawable.bg_start_voice_message);
        voiceLayout.setVisibility(View.GONE);
        inputEdit.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        replyToLayout.setVisibility(View.GONE);
        inputEdit.setText("");
    }

    public void setAddPhotoButtonImageDrawable(Drawable drawable) {
        addPhotoButton.setImageDrawable(drawable);
    }

    public void showInputKeyboard(Context context) {
        DisplayUtil.showKeyboard(inputEdit, context);
    }

    /**
     * commentBase and its user must be non-null. In voice mode the target is shown in the reply
     * banner. In text mode it appears only as the hint, and the keyboard is raised.
     */
    public void setCurrentComment(PodcastComment commentBase) {
        this.replyComment = commentBase;
        String hint = getContext().getString(R.string.reply_to_title, commentBase.getUser().getNickname());
        this.replyToText.setText(hint);
        this.inputEdit.setHint(hint);
        if (this.voiceLayout.getVisibility() == VISIBLE) {
            this.replyToLayout.setVisibility(VISIBLE);
        } else {
            DisplayUtil.showKeyboard(inputEdit, getContext());
        }
    }

    /**
     * Drops the reply target and images but keeps any typed text. clearAll also empties the text.
     */
    public void clearComment() {
        replyComment = null;
        inputEdit.setHint("");
        replyToText.setText("");
        imagePaths.clear();
        this.replyToLayout.setVisibility(GONE);
        photoLayout.setVisibility(View.GONE);
    }

    public void clearAll() {
        clearComment();
        inputEdit.setText("");
    }

    /**
     * recordPath must already be set by saveRecording, otherwise new File(null) throws. The local
     * recording is deleted before the parsed audio URI is submitted, and any selected images go
     * along with it.
     */
    public void submitVoice(String uri) {
        new File(recordPath).delete();
        AudioInfo audioInfo = new AudioInfo().parseJson(uri);
        submit(null, audioInfo.getUri(), recordDuration);
    }

    /**
     * Clears only when nothing is typed, voice mode is off and no image is selected.
     */
    public void clearIfEmpty() {
        if (TextUtils.isEmpty(inputEdit.getText())
                && voiceLayout.getVisibility() != VISIBLE && imagePaths.size() == 0) {
            clearComment();
        }
    }

    /**
     * A null or empty list hides the preview but leaves the previously stored paths untouched.
     * Otherwise all paths are stored, and only the first is previewed as a rounded thumbnail with
     * 4 dp corners and a 50 dp size.
     */
    public void setImage(ArrayList<String> paths) {
        if (paths != null && paths.size() > 0) {
            imagePaths.clear();
            imagePaths.addAll(paths);
            photoLayout.setVisibility(VISIBLE);
            Bitmap bitmap = DrawableLoader.loadBitmap(paths.get(0), 800);
            if (bitmap != null) {
                bitmap = BitmapUtils.roundCornerThumbnail(bitmap,
                        DisplayUtil.dp(4.0F, getContext()), DisplayUtil.dp(50.0F, getContext()));
            }
            // If decoding fails, a null bitmap clears the preview while the photo layout stays
            // visible.
            photoView.setImageBitmap(bitmap);
        } else {
            photoLayout.setVisibility(GONE);
        }
    }

    public void setCommentViewListener(CommentViewListener listener) {
        this.listener = listener;
    }

    @Override
    @AutoClick
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        int id = v.getId();
        // One listener serves five buttons, so the action is chosen by the clicked view's id.
        if (R.id.imvVoiceControl == id) {
            toggleInputMode();
        } else if (R.id.bnSend == id) {
            // Text submissions pass no voice URI and a duration of 0. Selected images are sent
            // with the text.
            submit(inputEdit.getText().toString(), null, 0);
        } else if (R.id.ivDelete == id) {
            // Deleting the preview discards every stored path, not only the first one shown.
            imagePaths.clear();
            photoLayout.setVisibility(GONE);
        } else if (R.id.imvClose == id) {
            clearComment();
        } else if (R.id.ivAddPhoto == id) {
            if (listener != null) {
                listener.onAddPhotoClicked();
            }
        }
    }

    /**
     * Host callbacks. onRecordSaved gives the final recording path, and the host is expected to
     * call submitVoice with the audio JSON afterwards.
     */
    public interface CommentViewListener {
        void onCommentSubmit(PodcastComment commentBase, String voiceUri, int seconds,
                             String text, ArrayList<String> picPath);

        void onRecordSaved(String recordPath);

        void onAddPhotoClicked();
    }

    @Override
    public void onRecordStatusChanged(VoiceRecordPressAndHoldView.RecordStatus status) {
        Logger.info("status: " + status);
        switch (status) {
            case kIdle:
            // A successful recording resets the button the same way idle does. The save step
            // follows after the switch.
            case kRecordSucc:
                recordButton.setText(getContext().getString(R.string.hold_to_record));
                recordButton.setPressed(false);
                break;
            case kRecording:
                recordButton.setText(getContext().getString(R.string.release_to_end));
                recordButton.setPressed(true);
                break;
            case kRecordWaitCancel:
                recordButton.setText(getContext().getString(R.string.release_to_cancel));
                recordButton.setPressed(true);
                break;
            default:
                break;
        }

        // Only a successful recording is saved. A cancelled one leaves recordPath and
        // recordDuration unchanged.
        if (VoiceRecordPressAndHoldView.RecordStatus.kRecordSucc == status) {
            saveRecording();
        }
    }

    private void saveRecording() {
        // The name is the current time in milliseconds plus ".amr". No separator is added between
        // the directory path and that name.
        recordPath = AppComponents.getPathManager().getDirPath() + System.currentTimeMillis() + ".amr";
        File destFile = new File(recordPath);
        // Any existing file at the target is removed before the rename.
        if (destFile.exists()) {
            destFile.delete();
        }

        // Fall back to the original file when it cannot be moved
        File srcFile = new File(recordView.getRecordPath());
        // renameTo can fail, for example across file systems. In that case the recorder's own file
        // is kept and its path is reported instead.
        if (!srcFile.renameTo(destFile)) {
            recordPath = srcFile.getPath();
        }

        // The duration is captured now, so a later submitVoice sends the length of this recording.
        recordDuration = recordView.getDurationSecs();

        if (listener != null) {
            listener.onRecordSaved(recordPath);
        }
    }

    private void toggleInputMode() {
        // Entering voice mode hides the text field and send button. It shows the reply banner only
        // when a reply target is set, and it casts the context to Activity to hide the keyboard.
        // Leaving voice mode discards typed text.
        if (voiceLayout.getVisibility() == GONE) {
            voiceControlButton.setImageResource(R.drawable.bg_start_text_message);
            voiceLayout.setVisibility(View.VISIBLE);
            inputEdit.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            if (replyComment != null) {
                replyToLayout.setVisibility(VISIBLE);
            }
            DisplayUtil.hideKeyboard((Activity) getContext());
        } else {
            voiceControlButton.setImageResource(R.drawable.bg_start_voice_message);
            voiceLayout.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            replyToLayout.setVisibility(View.GONE);
            inputEdit.setText("");
            DisplayUtil.showKeyboard(inputEdit, getContext());
        }
    }

    private void submit(String text, String recordUrl, int recordDuration) {
        // Nothing to send without text, voice or pictures
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(recordUrl)
                && imagePaths.size() == 0) {
            return;
        }

        // With no listener set, a non-empty submission is silently dropped.
        if (listener != null) {
            listener.onCommentSubmit(replyComment, recordUrl, recordDuration,
                    text, imagePaths);
        }
    }


}
