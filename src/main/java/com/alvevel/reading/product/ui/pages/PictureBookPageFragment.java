/*
 * Shows one picture-book page as an image with optional text, rebuilding the page from a JSON
 * argument in onCreate before onCreateView wires up the views. onRecordReset, also run at the end
 * of onCreateView, puts back the plain text, starts the image load and colours words from the
 * recording evaluation. onRecordResult runs or stops a LyricHighlighter over the teacher scores.
 * Tapping a word opens a dictionary dialog for the word around the tap, with show and dismiss
 * events posted on the default EventBus around it. The host activity is cast to
 * ReadControllerProvider for evaluations and the read mode.
 */
package com.alvevel.reading.product.ui.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.alvevel.reading.product.ui.pages.widgets.ReadControllerFragment;
import com.alvevel.reading.productaudioplay.model.LyricHighlighter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureBookPageFragment extends ReadControllerFragment {
    private BookPage bookPage;
    private TextView pageText;
    private View textContainer;
    private ImageView pageImage;
    /**
     * Defaults to -1 when the argument is missing; only levels 1 and 2 change layout, by padding
     * the text container.
     */
    private int level;
    /**
     * When false the text view is hidden, and neither highlightWords nor onRecordResult styles any
     * text.
     */
    private boolean bookHasText;
    private ViewGroup imageContainer;

    /**
     * The page is stored in the arguments as a JSON string and rebuilt in onCreate, so the
     * arguments can be restored without keeping the BookPage object.
     */
    public static PictureBookPageFragment newInstance(BookPage page, int level, boolean bookHasText) {
        PictureBookPageFragment fragment = new PictureBookPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("page", page.toJson().toString());
        bundle.putInt("level", level);
        bundle.putBoolean("bookHasText", bookHasText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // These defaults apply only if the key is absent from the arguments built by newInstance.
        bookHasText = bundle.getBoolean("bookHasText", false);
        level = bundle.getInt("level", -1);
        String json = bundle.getString("page");
        bookPage = new BookPage();
        try {
            bookPage.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            // A malformed page JSON fails fragment creation outright instead of leaving a
            // half-filled BookPage.
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_read_picturebook_page, container, false);

        pageImage = (ImageView) root.findViewById(R.id.imvPage);
        pageText = (TextView) root.findViewById(R.id.tvText);
        textContainer = root.findViewById(R.id.vgText);
        imageContainer = (ViewGroup) root.findViewById(R.id.vgImageContainer);

        // DOWN and MOVE are always consumed so the gesture keeps coming to this view; on UP, a
        // short tap on a word character opens the dictionary for that word.
        pageText.setOnTouchListener(new View.OnTouchListener() {
            private boolean moved = false;
            private float downX = 0.0F;
            private float downY = 0.0F;
            private float lastX = 0.0F;
            private float lastY = 0.0F;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // lastX and lastY change only on MOVE, so this measures from the down point to
                    // the last move point, not to the UP point; it is used only when moved is
                    // true.
                    float dx = lastX - downX;
                    float dy = lastY - downY;
                    float dist = dx * dx + dy * dy;

                    // Squared distance against 25 pixels squared: dx 3 and dy 4 give 25, still a
                    // tap, while dx 4 and dy 4 give 32 and the drag is ignored.
                    if (moved && dist > 5 * 5.0f) {
                        return false;
                    }

                    int offset = pageText.getOffsetForPosition(event.getX(), event.getY());
                    if (offset < 0 || TextUtils.isEmpty(pageText.getText())) {
                        return false;
                    }
                    // Keeps charAt in range when the offset lands at or past the end of the text.
                    if (offset >= pageText.getText().length()) {
                        return false;
                    }

                    char c = pageText.getText().charAt(offset);
                    if (!PhoneUtil.isWordChar(c)) {
                        return false;
                    }

                    // The show event goes out before the dialog opens; its matching dismiss event
                    // is posted from the dialog's dismiss callback.
                    de.greenrobot.event.EventBus.getDefault().post(new EnumValue(DictionaryEvent.KEventShowDictionaryDlg));

                    // offset is known to point at a word character here, which getWordAround needs
                    // to return a non-empty word.
                    CharSequence word = getWordAround(pageText.getText(), offset);
                    DictionaryQueryResultDlg.show(getActivity(), word.toString(), new DictionaryQueryResultDlg.DismissListener() {
                        @Override
                        public void onDismiss(boolean showed) {
                            de.greenrobot.event.EventBus.getDefault().post(new EnumValue(DictionaryEvent.KEventDismissDictionaryDlg));
                        }
                    });
                    return true;
                }
                // Any other action, such as CANCEL, is consumed as well.
                return true;
            }
        });

        // Levels 1 and 2 pad the text container with 5dp left and bottom, 45dp top and no right
        // padding.
        if (level == 1 || level == 2) {
            int leftRight = DisplayUtil.dpToPx(5, getContext());
            int top = DisplayUtil.dpToPx(45, getContext());
            textContainer.setPadding(leftRight, top, 0, leftRight);
        }
        // onRecordReset does nothing while pageText is null, so it can fill the page only once the
        // views above are found.
        this.onRecordReset();
        return root;
    }

    /**
     * Widens one character per step on both sides of pos until each side hits a non-word character
     * or an edge, then returns the half-open range [left, right). Example: in "a cat!" with pos 3,
     * step 1 sees 'c' and 't'; step 2 sees the space at 1, so left is 2, and '!' at 5, so right is
     * 5, giving "cat".
     */
    private CharSequence getWordAround(CharSequence charSequence, int pos) {

        int i = 1;
        int left = -1;
        int right = -1;
        int len = charSequence.length();
        int max = Math.max(pos, len - 1 - pos);

        while (true) {
            if (left < 0) {
                int l = pos - i;
                // l below 0 means the word starts at the beginning of the text, giving left 0.
                if (l < 0 || !PhoneUtil.isWordChar(charSequence.charAt(l))) {
                    left = pos - i + 1;
                }
            }

            if (right < 0) {
                int r = pos + i;
                // Reaching the length makes right equal to it, so a word ending the text is taken
                // up to its last character.
                if (r == charSequence.length()) {
                    right = r;
                } else if (!PhoneUtil.isWordChar(charSequence.charAt(r))) {
                    right = pos + i;
                }
            }

            if (left >= 0 && right >= 0) {
                break;
            }

            i += 1;
        }

        return charSequence.subSequence(left, right);
    }

    /**
     * Loads the picture with 12dp rounded corners; on failure only a network-error toast shows,
     * and on success the container is sized to the bitmap's aspect ratio and made visible.
     */
    private void loadPageImage(String url) {
        final Context context = getContext();
        int round = DisplayUtil.dpToPx(12.0F, context);
        AppComponents.getImageLoader().displayWithPlaceholderListener(url, pageImage, round, new ImageLoader.LoadCompleteListener() {
            public void onLoadComplete(boolean succ, Bitmap bitmap, String locPath) {
                if (!succ || null == bitmap) {
                    ToastUtil.show(R.string.read_network_error);
                } else {
                    Runnable task = new Runnable() {
                        public void run() {
                            // The task runs on a later pass of the UI thread and stops if the
                            // fragment has lost its activity by then.
                            if (getActivity() == null) return;
                            int padding = DisplayUtil.dpToPx(2.0F, context);
                            int screenW = DisplayUtil.getScreenWidth(context);
                            int screenH = DisplayUtil.getScreenHeight(context);
                            // The available box is the screen less 40dp across and 385dp down,
                            // less the 2dp padding on each side; that padding is added back to the
                            // final container size.
                            int maxW = screenW - DisplayUtil.dpToPx(40.0F, context) - 2 * padding;
                            int maxH = screenH - DisplayUtil.dpToPx(385.0F, context) - 2 * padding;

                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            // Built from the container's current params so their other fields are
                            // kept; only gravity and size change.
                            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(imageContainer.getLayoutParams());
                            fp.gravity = Gravity.CENTER;

                            // Compares the scale that fits the height with the one that fits the
                            // width and uses the smaller. Example: maxW 1000, maxH 800, bitmap
                            // 500x250: 3.2 beats 2, so width is the limit, giving 1000 by 500 plus
                            // padding.
                            if (1.0F * maxH / (float) height > 1.0F * maxW / (float) width) {
                                fp.width = maxW + 2 * padding;
                                fp.height = (int) ((float) maxW * (1.0F * (float) height / (float) width)) + 2 * padding;
                            } else {
                                fp.height = maxH + 2 * padding;
                                fp.width = (int) ((float) maxH * (1.0F * (float) width / (float) height)) + 2 * padding;
                            }
                            imageContainer.setLayoutParams(fp);
                            imageContainer.setVisibility(View.VISIBLE);
                        }
                    };
                    imageContainer.post(task);
                }
            }
        });
    }

    /**
     * Returns the page to its unstyled state: hides the text if the book has none, else sets the
     * plain text, reloads the image and reapplies record-evaluation colours, which may replace
     * that plain text.
     */
    @Override
    public void onRecordReset() {
        ReadControllerProvider provider = (ReadControllerProvider) getActivity();
        if (null != provider && null != pageText) {
            if (!bookHasText) {
                pageText.setVisibility(View.GONE);
            } else {
                pageText.setText(bookPage.getText());
            }
            String pictureUrl = bookPage.getPictureUrl();
            loadPageImage(pictureUrl);
            highlightWords();
        }
    }

    @Override
    public void onRecordResult(LyricHighlighter highlighter, boolean inRecordMode) {
        // In record mode the highlighter runs over the scores from getTeacherEvaluation. Otherwise
        // it is stopped.
        if (inRecordMode) {
            if (getContext() == null || null == pageText) {
                return;
            }
            ReadControllerProvider provider = (ReadControllerProvider) getActivity();
            // This path reads the teacher evaluation, while highlightWords reads the record
            // evaluation.
            EvaluationResult result = provider.getTeacherEvaluation(bookPage.getPageId());
            String text = bookPage.getText();
            if (result != null && bookHasText && !TextUtils.isEmpty(text)) {
                List<WordScore> scores = result.getWordScores();
                highlighter.start(pageText, text, scores);
            }
        } else {
            highlighter.stop();
        }
    }

    /**
     * Colours words by record-evaluation rank: below 1 red, above 2 green, ranks 1 and 2 left
     * plain. It returns true only when it set styled text, which needs read mode, page text and a
     * non-empty score list.
     */
    private boolean highlightWords() {
        Context context = getContext();
        if (context == null || null == pageText) {
            return false;
        }

        ReadControllerProvider provider = (ReadControllerProvider) getActivity();
        EvaluationResult result = provider.getRecordEvaluation(bookPage.getPageId());
        String text = bookPage.getText();

        if (!(result == null || !bookHasText || text == null || text.length() == 0 || !provider.isReadMode())) {
            List<WordScore> wordScores = result.getWordScores();
            if (wordScores != null && wordScores.size() != 0) {
                SpannableString spannable = new SpannableString(text);
                int begin = 0;
                int length = text.length();
                // Matching is case-insensitive: the lowercased copy is searched, while spans are
                // set on the spannable built from the original text.
                text = text.toLowerCase();

                for (int i = 0; i < wordScores.size() && begin < length; ++i) {
                    WordScore word = wordScores.get(i);
                    String content = word.getContent();
                    if (content != null && content.length() != 0) {
                        // Scores are matched in order, each search starting after the previous
                        // match, so repeated words map to successive occurrences; a word that is
                        // not found is skipped and begin stays put.
                        int index = text.indexOf(content.toLowerCase(), begin);
                        if (index >= 0) {
                            int level = word.getRank();
                            int end = index + content.length();
                            if (level < 1) {
                                int color = context.getResources().getColor(R.color.red_text);
                                spannable.setSpan(new ForegroundColorSpan(color), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (level > 2) {
                                int color = context.getResources().getColor(R.color.green_text);
                                spannable.setSpan(new ForegroundColorSpan(color), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            begin = end;
                        }
                    }
                }
                pageText.setText(spannable);
                return true;
            }
        }
        return false;
    }
}
