package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * Told what the user did with the date and time picker (SlideDateTimePicker).
 */
public interface SlideDateTimeListener {

    /**
     * OK was pressed: the picked date (with the picked time, unless the picker shows the date
     * only) and the same shown as text, "yyyy-MM-dd" or "yyyy-MM-dd HH:mm".
     */
    void onDateTimeSet(Date date, String text);

    /**
     * The picker was closed without a pick.
     */
    void onDateTimeCancel();
}
