package cn.cydevex.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

import cn.cydevex.resource.R2;

/**
 * A date picker dialog. The listener gets the picked day and that day's local midnight in
 * milliseconds; month is 0-based as in Calendar.
 */
public class SDDatePickerDlg extends DatePickerDialog {

    public interface OnDatePickedListener {
        void onDatePicked(int year, int month, int day, long tm);
    }

    public SDDatePickerDlg(Context context, int year, int month, int day, final OnDatePickedListener listener) {
        super(context, R2.Style.ThemeHoloLightDialog, new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                if (listener == null) {
                    return;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(y, m, d, 0, 0, 0);
                listener.onDatePicked(y, m, d, calendar.getTimeInMillis());
            }
        }, year, month, day);
    }
}
