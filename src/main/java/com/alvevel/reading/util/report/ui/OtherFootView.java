/*
 * An AppCompatEditText subclass with no behaviour of its own; ReportActivity casts its inflated
 * report footer layout to it, so all three inflation constructors only pass through.
 */
package com.alvevel.reading.util.report.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class OtherFootView extends AppCompatEditText {

    public OtherFootView(Context context) {
        super(context);
    }

    public OtherFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtherFootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
