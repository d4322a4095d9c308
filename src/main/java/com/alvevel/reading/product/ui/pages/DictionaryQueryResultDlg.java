/*
 * An overlay that shows a dictionary lookup for one word on top of an activity's content. show
 * finds an instance already in the window's decor view by id, or inflates and adds one, then
 * starts a query. The view first shows a processing prompt, then either the result (the word, UK
 * and US phonetics with play buttons, and the explanations) or a failure prompt. pendingText keeps
 * the most recently requested word so that replies for earlier words are dropped. Tapping the
 * empty area or calling dismissIfShowing removes the view and calls the dismiss listener.
 */
package com.alvevel.reading.product.ui.pages;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.widget.WavingImageView;

import com.alvevel.reading.R;
import com.alvevel.reading.product.picturebook.DictionaryApi;
import com.alvevel.reading.product.picturebook.DictionaryQueryResult;
import com.alvevel.reading.product.ui.pages.widgets.AudioPlayButton;

public class DictionaryQueryResultDlg extends FrameLayout implements View.OnClickListener {

    private TextView wordView;
    private TextView explainsView;
    private TextView ukPhoneticView;
    private TextView usPhoneticView;
    private AudioPlayButton ukSpeakButton;
    private AudioPlayButton usSpeakButton;
    private View pronounceContainer;
    private ViewGroup promptContainer;
    private WavingImageView processingView;
    private ImageView failedView;
    private TextView promptView;
    private ViewGroup resultContainer;

    private DismissListener dismissListener;
    /**
     * The latest word passed to setText. Each query callback compares its own word against it.
     */
    private String pendingText;

    public DictionaryQueryResultDlg(Context context) {
        this(context, null);
    }

    public DictionaryQueryResultDlg(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DictionaryQueryResultDlg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A second call while an instance is attached reuses it: the word and listener are replaced
     * and the view returns to the processing state. The lookup relies on the inflated root
     * carrying the viewDictionaryQueryResultDlg id, and adding the view last places it above the
     * activity's content.
     */
    public static void show(Activity activity, String word, DismissListener dismissListener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        DictionaryQueryResultDlg dlg = root.findViewById(R.id.viewDictionaryQueryResultDlg);
        if (dlg == null) {
            dlg = (DictionaryQueryResultDlg) inflater.inflate(R.layout.dlg_dictionary_query_result, root, false);
            root.addView(dlg);
        }
        dlg.setText(word);
        dlg.setListener(dismissListener);
    }

    /**
     * The child views exist only after inflation completes, so every lookup happens here. The
     * class expects to be created from its layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        promptContainer = findViewById(R.id.vgPrompt);
        processingView = findViewById(R.id.processing);
        failedView = findViewById(R.id.imvFailed);
        promptView = findViewById(R.id.tvPrompt);

        resultContainer = findViewById(R.id.vgQueryResult);
        wordView = findViewById(R.id.tvText);
        explainsView = findViewById(R.id.tvExplains);
        ukPhoneticView = findViewById(R.id.tvUkPhoneticSymbol);
        usPhoneticView = findViewById(R.id.tvUsPhoneticSymbol);
        pronounceContainer = findViewById(R.id.vgPronounce);

        ukSpeakButton = findViewById(R.id.apUkSpeak);
        usSpeakButton = findViewById(R.id.apUsSpeak);
        // Only the empty area dismisses. The frame gets the listener too, which makes it
        // clickable, so taps inside it are consumed without dismissing.
        findViewById(R.id.empty).setOnClickListener(this);
        findViewById(R.id.alertDlgFrame).setOnClickListener(this);

        // Three animation frames, with the third also used as the idle drawable. Both buttons
        // share the same array.
        int[] resId = new int[]{R.drawable.word_query_sound_1,
                R.drawable.word_query_sound_2,
                R.drawable.word_query_sound_3};
        ukSpeakButton.setFrameDrawables(resId, R.drawable.word_query_sound_3);
        ukSpeakButton.setLoadingProgressDrawable(R.drawable.word_query_loading);
        usSpeakButton.setFrameDrawables(resId, R.drawable.word_query_sound_3);
        usSpeakButton.setLoadingProgressDrawable(R.drawable.word_query_loading);

        bindSpeakListeners();
    }

    /**
     * Both listeners only report an event when play is clicked and ignore the end of playback.
     */
    private void bindSpeakListeners() {
        ukSpeakButton.setAudioStatusListener(new AudioPlayButton.AudioStatusListener() {
            @Override
            public void onPlayClicked(AudioPlayButton button, boolean isPlaying) {
                ShareReport.reportEvent(getContext(), "Book_Record", "英音美音播放点击");
            }

            @Override
            public void onPlayFinished(AudioPlayButton button, boolean byUser) {

            }
        });

        usSpeakButton.setAudioStatusListener(new AudioPlayButton.AudioStatusListener() {
            @Override
            public void onPlayClicked(AudioPlayButton button, boolean isPlaying) {
                ShareReport.reportEvent(getContext(), "Book_Record", "英音美音播放点击");
            }

            @Override
            public void onPlayFinished(AudioPlayButton button, boolean byUser) {

            }
        });
    }

    /**
     * Returns true whenever an instance is attached to the decor view, after calling
     * onDismiss(false), and false otherwise. An instance that is not VISIBLE stays attached, but
     * the listener is still called and true is still returned.
     */
    public static boolean dismissIfShowing(Activity activity) {
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        DictionaryQueryResultDlg dlg = root.findViewById(R.id.viewDictionaryQueryResultDlg);
        if (dlg != null) {
            dlg.removeFromParent();
            if (dlg.dismissListener != null) {
                dlg.dismissListener.onDismiss(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the view only when it is VISIBLE and still has a parent.
     */
    private void removeFromParent() {
        if (getVisibility() == View.VISIBLE) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
        }
    }

    private void setListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Resets to the processing state and records the word before querying. Example: "cat" is
     * requested, then "dog". The reply for "cat" sees pendingText "dog" and returns, leaving the
     * prompt waiting for "dog". TextUtils.equals also treats two nulls as equal.
     */
    private void setText(final String text) {
        resultContainer.setVisibility(View.GONE);
        promptContainer.setVisibility(View.VISIBLE);

        failedView.setVisibility(View.GONE);
        processingView.setVisibility(View.VISIBLE);
        processingView.startWaving();
        promptView.setText(R.string.dictionary_processing);

        pendingText = text;
        DictionaryApi.Companion.query(text, new DictionaryApi.DictionaryQueryListener() {
            @Override
            public void onSuccess(@NonNull DictionaryQueryResult result) {
                if (!TextUtils.equals(text, pendingText)) {
                    return;
                }
                // The animation stops before branching. showFailed also hides it, while showResult
                // hides its whole prompt container.
                processingView.stopWaving();
                if (result.isFound()) {
                    showResult(result, text);
                } else {
                    showFailed();
                }
            }

            @Override
            public void onFailure(@NonNull String error) {
                // The error string is not shown; a failure only switches to the generic failed
                // prompt.
                if (!TextUtils.equals(text, pendingText)) {
                    return;
                }
                showFailed();
            }
        });
    }

    /**
     * Hides the result and the animation, then shows the failure icon and message.
     */
    private void showFailed() {
        resultContainer.setVisibility(View.GONE);
        promptContainer.setVisibility(View.VISIBLE);

        processingView.stopWaving();
        processingView.setVisibility(View.GONE);

        promptView.setText(R.string.dictionary_process_failed);
        failedView.setVisibility(View.VISIBLE);
    }

    private void showResult(DictionaryQueryResult result, String text) {
        resultContainer.setVisibility(View.VISIBLE);
        promptContainer.setVisibility(View.GONE);
        // The word shown is the requested text, not a field of the result.
        wordView.setText(text);

        if (result != null) {
            // Both accents are handled alike. With a phonetic, the symbol shows as the label
            // followed by the phonetic in square brackets, and the play button appears only when a
            // speech URL exists. With neither, both views are hidden. With speech but no phonetic,
            // the symbol is hidden and the button appears.
            if (!TextUtils.isEmpty(result.getUkPhonetic())) {
                ukPhoneticView.setVisibility(View.VISIBLE);
                ukPhoneticView.setText(getContext().getString(R.string.dictionary_result_ukphonetic_symbol) + "[" + result.getUkPhonetic() + "]");
                if (TextUtils.isEmpty(result.getUkSpeech())) {
                    ukSpeakButton.setVisibility(View.GONE);
                } else {
                    ukSpeakButton.setVisibility(View.VISIBLE);
                    ukSpeakButton.setAudioUrl(result.getUkSpeech());
                }
            } else {
                if (TextUtils.isEmpty(result.getUkSpeech())) {
                    ukSpeakButton.setVisibility(View.GONE);
                    ukPhoneticView.setVisibility(View.GONE);
                    // Text is cleared when the view is hidden so that a phonetic from an earlier
                    // word does not linger in the reused view.
                    ukPhoneticView.setText("");
                } else {
                    ukPhoneticView.setVisibility(View.GONE);
                    ukPhoneticView.setText("");
                    ukSpeakButton.setVisibility(View.VISIBLE);
                    ukSpeakButton.setAudioUrl(result.getUkSpeech());
                }
            }

            if (!TextUtils.isEmpty(result.getUsPhonetic())) {
                usPhoneticView.setVisibility(View.VISIBLE);
                usPhoneticView.setText(getContext().getString(R.string.dictionary_result_usphonetic_symbol) + "[" + result.getUsPhonetic() + "]");
                if (TextUtils.isEmpty(result.getUsSpeech())) {
                    usSpeakButton.setVisibility(View.GONE);
                } else {
                    usSpeakButton.setVisibility(View.VISIBLE);
                    usSpeakButton.setAudioUrl(result.getUsSpeech());
                }
            } else {
                if (TextUtils.isEmpty(result.getUsSpeech())) {
                    usSpeakButton.setVisibility(View.GONE);
                    usPhoneticView.setText("");
                    usPhoneticView.setVisibility(View.GONE);
                } else {
                    usPhoneticView.setText("");
                    usPhoneticView.setVisibility(View.GONE);
                    usSpeakButton.setVisibility(View.VISIBLE);
                    usSpeakButton.setAudioUrl(result.getUsSpeech());
                }
            }

            // Cleared first so that repeated queries do not accumulate. Every explanation gets a
            // trailing newline, including the last: ["n. cat", "v. whip"] gives "n. cat\nv.
            // whip\n".
            explainsView.setText("");
            for (String explain : result.getExplains()) {
                explainsView.append(explain + "\n");
            }
        }

        // The row is hidden only when all four pronunciation views are GONE; any one of them still
        // visible shows it.
        if (usSpeakButton.getVisibility() == View.GONE && usPhoneticView.getVisibility() == View.GONE
                && ukSpeakButton.getVisibility() == View.GONE && ukPhoneticView.getVisibility() == View.GONE) {
            pronounceContainer.setVisibility(View.GONE);
        } else {
            pronounceContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reacts only to the empty area: the view is removed if visible and the listener gets false.
     */
    @AutoClick
    @Override
    public void onClick(View v) {
        ClickTracker.reportClick(v);
        final int id = v.getId();
        if (R.id.empty == id) {
            removeFromParent();
            if (dismissListener != null) {
                dismissListener.onDismiss(false);
            }
        }
    }

    /**
     * Every call in this code passes false for clickSpeak.
     */
    public interface DismissListener {

         void onDismiss(boolean clickSpeak);
    }
}
