/*
 * Shows one picture-book page in landscape: a picture scaled into a fixed screen region, and the
 * page text, which can be tapped to look up a word and is coloured by pronunciation scores. The
 * page travels as a JSON string in the fragment arguments and is rebuilt in onCreate, so the later
 * methods can read it. onRecordReset sets the text size, text, image and score colours, and it is
 * first called from onCreateView once the views are bound. onRecordResult drives a
 * LyricHighlighter with the teacher evaluation. Both evaluations and the read mode come from the
 * hosting activity, which is cast to ReadControllerProvider.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import cn.cydevex.EnumValue;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.PhoneUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;
import com.alvevel.reading.product.picturebook.BookPage;
import com.alvevel.reading.product.picturebook.DictionaryEvent;
import com.alvevel.reading.product.picturebook.EvaluationResult;
import com.alvevel.reading.product.picturebook.WordScore;
import com.alvevel.reading.product.ui.pages.DictionaryQueryResultDlg;
import com.alvevel.reading.productaudioplay.model.LyricHighlighter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureBookLandPageFragment extends ReadControllerFragment {

    @BindView(R.id.imvPage)
    ImageView imvPage;
    @BindView(R.id.tvText)
    TextView tvText;
    @BindView(R.id.vgImageContainer)
    ViewGroup vgImageContainer;

    /**
     * Rebuilt from the arguments in onCreate; every later method reads it, so none of them may run
     * before onCreate.
     */
    private BookPage page;
    /**
     * When false the text view is hidden, and neither score colouring nor highlighting is applied.
     */
    private boolean bookHasText;

    /**
     * Stores the page as a JSON string plus the text flag in the arguments, so a recreated
     * fragment rebuilds the same page from them.
     */
    public static PictureBookLandPageFragment newInstance(BookPage page, int index, boolean bookHasText) {
        PictureBookLandPageFragment fragment = new PictureBookLandPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("page", page.toJson().toString());
        bundle.putBoolean("bookHasText", bookHasText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bookHasText = bundle.getBoolean("bookHasText", false);
        String jsonString = bundle.getString("page");
        page = new BookPage();
        try {
            // A malformed page string becomes a RuntimeException, so creation fails rather than
            // showing an empty page.
            page.fromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_picturebook_land_page, container, false);
        ButterKnife.bind(this, view);
        // Turns a tap on a word into a dictionary lookup, while a drag is ignored; the fields
        // below keep per-gesture state between events.
        tvText.setOnTouchListener(new View.OnTouchListener() {
            private boolean moved = false;
            private float downX = 0;
            private float downY = 0;
            private float lastX = 0;
            private float lastY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming the down event lets this listener receive the move and up events of
                // the same gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = lastX - downX;
                    float y = lastY - downY;
                    // A move of more than 5 px (squared distance over 25) counts as a drag, not a
                    // tap. lastX and lastY are only set by move events, so a gesture without moves
                    // skips this check.
                    if (moved && x * x + y * y > 25) {
                        return false;
                    }
                    int offset = tvText.getOffsetForPosition(event.getX(), event.getY());
                    // A tap past the end of the text, or on empty text, yields an offset that
                    // charAt cannot use, so it is dropped here.
                    if (offset < 0 || TextUtils.isEmpty(tvText.getText()) || offset >= tvText.getText().length()) {
                        return false;
                    }
                    if (!PhoneUtil.isWordChar(tvText.getText().charAt(offset))) {
                        return false;
                    }
                    // The show event is posted before the dialog opens, and the dismiss listener
                    // posts the matching dismiss event, so subscribers always see them as a pair.
                    EventBus.getDefault().post(new EnumValue(DictionaryEvent.KEventShowDictionaryDlg));
                    DictionaryQueryResultDlg.show(getActivity(), getWordAt(tvText.getText(), offset).toString(), new DictionaryQueryResultDlg.DismissListener() {
                        @Override
                        public void onDismiss(boolean queryByClick) {
                            EventBus.getDefault().post(new EnumValue(DictionaryEvent.KEventDismissDictionaryDlg));
                        }
                    });
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            }
        });

        // Runs after ButterKnife.bind so that tvText is set; otherwise onRecordReset would return
        // early.
        onRecordReset();
        return view;
    }

    // Expands from the given index to both sides until a non-word character is met
    private CharSequence getWordAt(CharSequence text, int index) {
        // For example, with "a cat sat" and index 3, the left side stops at the space at 1, giving
        // start 2. The right side stops at the space at 5, giving end 5, so the result is "cat".
        // Each side stops at the latest at -1 or at text.length(), so the loop ends.
        int startOffset = -1;
        int endOffset = -1;
        int deadCounter = Math.max(index, text.length() - index - 1);
        for (int i = 1; ; i++) {
            // Once an edge is found its offset stays fixed while the other side keeps expanding.
            if (startOffset < 0) {
                int beginIndex = index - i;

                if (beginIndex < 0 ||
                        ! PhoneUtil.isWordChar(text.charAt(beginIndex))) {
                    startOffset = beginIndex + 1;
                }
            }
            if (endOffset < 0) {
                int endIndex = index + i;
                if (endIndex == text.length() ||
                        ! PhoneUtil.isWordChar(text.charAt(endIndex))) {
                    endOffset = endIndex;
                }
            }
            if (startOffset >= 0 && endOffset >= 0) {
                return text.subSequence(startOffset, endOffset);
            }
        }
    }

    private void loadImage(String url) {
        final Context context = getContext();
        // Corner radius for the loaded picture: 12 dp, converted to pixels for this screen.
        final int radius = DisplayUtil.dpToPx(12.0f, context);
        AppComponents.getImageLoader().displayWithPlaceholderListener(url, imvPage, radius, new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, final Bitmap bitmap, String url) {
                // On failure the container is never sized or made visible, so only the toast
                // signals the error.
                if (!success || bitmap == null) {
                    ToastUtil.show(R.string.read_network_error);
                    return;
                }
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable runs later on the view's thread, when the fragment may
                        // already be detached; without an activity it does nothing.
                        if (getActivity() == null) {
                            return;
                        }
                        int framePadding = DisplayUtil.dpToPx(2.0f, context);
                        // The picture box is half the screen width less 168 dp, by the screen
                        // height less 240 dp, each less a 2 dp frame on both sides.
                        int textMaxWidth = (DisplayUtil.getScreenWidth(context) - DisplayUtil.dpToPx(168, context)) / 2 - 2 * framePadding;
                        int textMaxHeight = DisplayUtil.getScreenHeight(context) - DisplayUtil.dpToPx(240, context) - 2 * framePadding;
                        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(vgImageContainer.getLayoutParams());
                        // The smaller scale factor decides the fit. For a 400x300 box and an
                        // 800x400 bitmap, 300/400 = 0.75 beats 400/800 = 0.5, so width governs.
                        // The container becomes 400 wide and 200 tall, plus 4 px of frame each
                        // way.
                        if (textMaxHeight * 1.0f / bitmapHeight > textMaxWidth * 1.0f / bitmapWidth) {
                            layoutParams.width = textMaxWidth + 2 * framePadding;
                            layoutParams.height = (int) (textMaxWidth * (bitmapHeight * 1.0f / bitmapWidth)) + 2 * framePadding;
                        } else {
                            layoutParams.height = textMaxHeight + 2 * framePadding;
                            layoutParams.width = (int) (textMaxHeight * (bitmapWidth * 1.0f / bitmapHeight)) + 2 * framePadding;
                        }
                        layoutParams.gravity = Gravity.CENTER;
                        vgImageContainer.setLayoutParams(layoutParams);
                        vgImageContainer.setVisibility(View.VISIBLE);
                    }
                };
                vgImageContainer.post(runnable);
            }
        });
    }

    @Override
    public void onRecordReset() {
        ReadControllerProvider provider = (ReadControllerProvider) getActivity();
        if (provider == null || tvText == null) {
            return;
        }
        // Words are counted by single spaces: "hello world" gives 2 and gets 44 dp, 3 to 15 words
        // get 32 dp, and longer text gets 24 dp.
        if (page.getText().split(" ").length <= 2) {
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);
        } else if (page.getText().split(" ").length <= 15){
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        } else {
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        }
        if (!bookHasText) {
            tvText.setVisibility(View.GONE);
        } else {
            tvText.setText(page.getText());
        }

        loadImage(page.getPictureUrl());
        // Colouring runs after setText because it replaces the plain text with a span-coloured
        // copy of it.
        highlightWords();
    }

    @Override
    public void onRecordResult(LyricHighlighter highlighter, boolean success) {
        if (success) {
            Context context = getContext();
            if (context == null || tvText == null) {
                return;
            }

            ReadControllerProvider provider = (ReadControllerProvider) getActivity();
            // Uses the teacher evaluation for playback highlighting, while highlightWords colours
            // by the learner's own record evaluation.
            EvaluationResult result = provider.getTeacherEvaluation(page.getPageId());
            String lyric = page.getText();
            if (result == null || !bookHasText || TextUtils.isEmpty(lyric)) {
                return;
            }

            List<WordScore> scores = result.getWordScores();
            highlighter.start(tvText, lyric, scores);
        } else {
            // A failed result stops any running highlight.
            highlighter.stop();
        }
    }

    private boolean highlightWords() {
        Context context = getContext();
        if (context == null || tvText == null) {
            return false;
        }

        ReadControllerProvider provider = (ReadControllerProvider) getActivity();
        // Colouring happens only in read mode and only when this page has a record evaluation with
        // word scores.
        EvaluationResult result = provider.getRecordEvaluation(page.getPageId());
        String lyric = page.getText();
        if (result == null || !bookHasText || lyric == null || lyric.length() == 0
                || ! provider.isReadMode()) {
            return false;
        }

        List<WordScore> scores = result.getWordScores();
        if (scores == null || scores.size() == 0) {
            return false;
        }

        SpannableString spannableString = new SpannableString(lyric);
        // Scores are matched in order: each search starts after the previous match. In "The cat
        // and the dog", the second "the" score lands on the later "the" rather than the first.
        int startIndex = 0;
        int totalLength = lyric.length();
        String lyricLowerCase = lyric.toLowerCase();
        for (int i = 0; i < scores.size()
                && startIndex < totalLength; i++) {
            WordScore score = scores.get(i);
            String word = score.getContent();
            if (null == word || 0 == word.length()) { continue; }
            // The match ignores case; a word with no later occurrence is skipped without moving
            // startIndex.
            int pos = lyricLowerCase.indexOf(word.toLowerCase(), startIndex);
            if (pos >= 0) {
                int rank = score.getRank();
                // Rank below 1 is coloured red and rank above 2 green, while ranks 1 and 2 keep
                // the default colour but still advance the search.
                if (rank < 1) {
                    int color = context.getResources().getColor(R.color.red_text);
                    spannableString.setSpan(new ForegroundColorSpan(color), pos, pos + word
                            .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (rank > 2) {
                    int color = context.getResources().getColor(R.color.green_text);
                    spannableString.setSpan(new ForegroundColorSpan(color), pos, pos + word
                            .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                startIndex = pos + word.length();
            }
        }
        tvText.setText(spannableString);
        return true;
    }
}
