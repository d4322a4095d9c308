/*
 * A single-line input with bold white text, styled in code, whose text sits at the bottom above a
 * line-selector background.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.alvevel.reading.R;

public class InputEditText extends AppCompatEditText {

    /**
     * The only constructor requires an AttributeSet, such as one supplied by layout inflation.
     */
    public InputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle();
    }

    private void initStyle() {
        setSingleLine(true);
        setHintTextColor(getResources().getColor(R.color.text_color_white_transparent));
        setTextColor(getResources().getColor(R.color.white));
        // getDimensionPixelSize already converts the sp dimension to pixels, so the size is
        // applied as PX to avoid scaling it twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sp_16));
        setBackgroundResource(R.drawable.selector_white_line);
        int padding = getResources().getDimensionPixelSize(R.dimen.dp_10);
        setPadding(padding, 0, padding, padding);
        setGravity(Gravity.BOTTOM);
        getPaint().setFakeBoldText(true);
    }

}
