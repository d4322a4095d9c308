package com.github.jjobes.slidedatetimepicker;

import android.support.v4.app.FragmentManager;

import java.util.Date;

/**
 * The date and time picker: a dialog (class c) with a date page and a time page under two tabs.
 * Built with e.a_2, shown with a().
 */
public class e {

    private static final String TAG = "slideDateTimePicker";

    private final FragmentManager fragmentManager;
    private final d listener;
    private final Date initialDate;
    private final Date minDate;
    private final Date maxDate;
    private final boolean is24HourTime;
    private final int indicatorColor;
    private final c.a_2 mode;

    private e(a_2 builder) {
        fragmentManager = builder.fragmentManager;
        listener = builder.listener;
        initialDate = builder.initialDate != null ? builder.initialDate : new Date();
        minDate = builder.minDate;
        maxDate = builder.maxDate;
        is24HourTime = builder.is24HourTime;
        indicatorColor = builder.indicatorColor;
        mode = builder.mode;
    }

    /**
     * Shows the picker; a picker still shown from before is closed first.
     */
    public void a() {
        android.support.v4.app.Fragment previous = fragmentManager.findFragmentByTag(TAG);
        if (previous instanceof c) {
            ((c) previous).dismissAllowingStateLoss();
        }
        c dialog = c.newInstance(listener, initialDate, minDate, maxDate, is24HourTime, indicatorColor, mode);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * The builder: a(listener), a(initial date), b(min date), c(max date), a(24-hour time),
     * a(tab indicator colour), a(mode), then a() for the picker.
     */
    public static class a_2 {
        private final FragmentManager fragmentManager;
        private d listener;
        private Date initialDate;
        private Date minDate;
        private Date maxDate;
        private boolean is24HourTime = true;
        private int indicatorColor;
        private c.a_2 mode = c.a_2.kDateAndTime;

        public a_2(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public a_2 a(d listener) {
            this.listener = listener;
            return this;
        }

        public a_2 a(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public a_2 b(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public a_2 c(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public a_2 a(boolean is24HourTime) {
            this.is24HourTime = is24HourTime;
            return this;
        }

        /**
         * The colour (ARGB) of the selected tab's text.
         */
        public a_2 a(int indicatorColor) {
            this.indicatorColor = indicatorColor;
            return this;
        }

        public a_2 a(c.a_2 mode) {
            this.mode = mode;
            return this;
        }

        public e a() {
            return new e(this);
        }
    }
}
