/*
 * Collects the picker settings through Builder into final fields and, on each show(), creates a
 * fresh SlideDateTimeDialogFragment from them, registered under one fragment tag. A missing
 * initial date is fixed to the moment build() runs, so every show() of one picker opens at that
 * same instant.
 */
package com.github.jjobes.slidedatetimepicker;

import android.support.v4.app.FragmentManager;

import java.util.Date;

/**
 * The date and time picker: a dialog (SlideDateTimeDialogFragment) with a date page and a time page under two tabs.
 * Built with SlideDateTimePicker.Builder, shown with show().
 */
public class SlideDateTimePicker {

    /**
     * Fragment tag that lets show() find a dialog this class opened earlier on the same
     * FragmentManager.
     */
    private static final String TAG = "slideDateTimePicker";

    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final Date initialDate;
    private final Date minDate;
    private final Date maxDate;
    private final boolean is24HourTime;
    private final int indicatorColor;
    private final SlideDateTimeDialogFragment.Mode mode;

    private SlideDateTimePicker(Builder builder) {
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
    public void show() {
        // Dismissing the earlier dialog runs its onDismiss, so its listener gets onDateTimeCancel
        // unless it had already answered. dismissAllowingStateLoss does not throw once the state
        // has been saved.
        android.support.v4.app.Fragment previous = fragmentManager.findFragmentByTag(TAG);
        if (previous instanceof SlideDateTimeDialogFragment) {
            ((SlideDateTimeDialogFragment) previous).dismissAllowingStateLoss();
        }
        SlideDateTimeDialogFragment dialog = SlideDateTimeDialogFragment.newInstance(listener, initialDate, minDate, maxDate, is24HourTime, indicatorColor, mode);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * The builder: setListener, setInitialDate, setMinDate, setMaxDate, setIs24HourTime,
     * setIndicatorColor (the tab's), setMode, then build() for the picker.
     */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;
        private Date minDate;
        private Date maxDate;
        /**
         * These are the defaults when a setter is not called: 24-hour labels, both pages, no
         * bounds, a null listener and an indicator colour of 0, which the dialog reads as its dark
         * gray.
         */
        private boolean is24HourTime = true;
        private int indicatorColor;
        private SlideDateTimeDialogFragment.Mode mode = SlideDateTimeDialogFragment.Mode.kDateAndTime;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        /**
         * A null bound, the default, leaves that side open both in the DatePicker and in the clamp
         * on OK.
         */
        public Builder setMinDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            this.is24HourTime = is24HourTime;
            return this;
        }

        /**
         * The colour (ARGB) of the selected tab's text.
         */
        public Builder setIndicatorColor(int indicatorColor) {
            this.indicatorColor = indicatorColor;
            return this;
        }

        public Builder setMode(SlideDateTimeDialogFragment.Mode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Reads the fields once, so changing the Builder afterwards does not affect a picker
         * already built.
         */
        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }
}
