/*
 * Declares the contract for read-along controller fragments. Subclasses react to a recording reset
 * and to a recording result with its LyricHighlighter. A ReadControllerProvider supplies the
 * current book, evaluations by picture id, and whether read mode is on.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.support.v4.app.Fragment;

import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.product.picturebook.EvaluationResult;
import com.alvevel.reading.productaudioplay.model.LyricHighlighter;

public abstract class ReadControllerFragment extends Fragment {

    public interface ReadControllerProvider {
        BookInfo getCurrentBook();
        EvaluationResult getRecordEvaluation(long pictureId);
        EvaluationResult getTeacherEvaluation(long pictureId);
        boolean isReadMode();
    }

    public abstract void onRecordReset();

    public abstract void onRecordResult(final LyricHighlighter highlightObject, final boolean showScoreHint);

}
