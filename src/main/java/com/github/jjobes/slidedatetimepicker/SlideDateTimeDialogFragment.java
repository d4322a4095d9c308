/*
 * Shows a dialog in which a date picker and, unless the mode is date-only, a time picker both
 * write into one shared Calendar seeded from the initial date. Every change rewrites the tab
 * labels from that Calendar. OK clamps the Calendar's time to the bounds and hands it to the
 * listener, while every other way of closing reaches onDismiss, which reports a cancel. The
 * answered flag keeps a pick from also being reported as a cancel, so it must be set before the
 * dialog is dismissed.
 */
package com.github.jjobes.slidedatetimepicker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The picker dialog: tabs over a pager holding the date page and, unless the mode is kDateOnly,
 * the time page; OK and cancel below. A pick outside the min and max dates is moved to the
 * nearest of them.
 */
public class SlideDateTimeDialogFragment extends DialogFragment {

    /**
     * Which pages the picker shows.
     */
    public enum Mode {
        kDateAndTime,
        kDateOnly
    }

    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date minDate;
    private Date maxDate;
    private boolean is24HourTime;
    private int indicatorColor;
    private Mode mode;

    /**
     * Holds the pick being made. Both picker listeners write into it, so the date page keeps the
     * chosen time and the time page keeps the chosen date. In date-only mode the time part stays
     * as it was in the initial date.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final List<TextView> tabTexts = new ArrayList<>();
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Set by OK before dismissing and by onDismiss after reporting a cancel, so the listener hears
     * at most one outcome.
     */
    private boolean answered;

    /**
     * The settings go straight into fields rather than into an arguments Bundle, so a fragment
     * that the system recreates gets none of them; onCreate handles that case.
     */
    static SlideDateTimeDialogFragment newInstance(SlideDateTimeListener listener, Date initialDate, Date minDate, Date maxDate,
                         boolean is24HourTime, int indicatorColor, Mode mode) {
        SlideDateTimeDialogFragment fragment = new SlideDateTimeDialogFragment();
        fragment.listener = listener;
        fragment.initialDate = initialDate;
        fragment.minDate = minDate;
        fragment.maxDate = maxDate;
        fragment.is24HourTime = is24HourTime;
        fragment.indicatorColor = indicatorColor;
        fragment.mode = mode;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Made again by the system (after a configuration change) it has lost its settings and
        // listener: it starts from now with both pages.
        if (initialDate == null) {
            initialDate = new Date();
            mode = Mode.kDateAndTime;
        }
        // Seeds the shared Calendar before onCreateView reads year, month, day, hour and minute
        // from it.
        calendar.setTime(initialDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.Layout.slide_date_time_picker, container, false);
        final ViewPager pager = (ViewPager) root.findViewById(AppResources.Id.viewPager);
        final List<View> pages = new ArrayList<>();

        View datePage = inflater.inflate(AppResources.Layout.fragment_date, pager, false);
        datePicker = (DatePicker) datePage.findViewById(AppResources.Id.datePicker);
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            datePicker.setMaxDate(maxDate.getTime());
        }
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        // The month is 0-based, as in Calendar; the hour and minute already held
                        // in the Calendar are kept.
                        calendar.set(year, month, day);
                        updateTabTexts();
                    }
                });
        pages.add(datePage);

        if (mode != Mode.kDateOnly) {
            View timePage = inflater.inflate(AppResources.Layout.fragment_time, pager, false);
            timePicker = (TimePicker) timePage.findViewById(AppResources.Id.timePicker);
            timePicker.setIs24HourView(is24HourTime);
            // setCurrentHour takes 0 to 23 even when the view shows 12-hour time, which matches
            // HOUR_OF_DAY.
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    updateTabTexts();
                }
            });
            pages.add(timePage);
        }

        // The pages are built once above and only attached and detached here, so each picker keeps
        // its state when scrolled away. isViewFromObject works because the page view itself serves
        // as the key object.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        ViewGroup tabs = (ViewGroup) root.findViewById(AppResources.Id.slidingTabLayout);
        // There is one tab per page, in page order, so tabTexts index 0 is the date label and
        // index 1 the time label; updateTabTexts and selectTab rely on that.
        for (int i = 0; i < pages.size(); i++) {
            final int position = i;
            View tab = inflater.inflate(AppResources.Layout.custom_tab, tabs, false);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabTexts.add((TextView) tab.findViewById(AppResources.Id.tabText));
            tabs.addView(tab);
        }
        // One page needs no tabs to switch between.
        tabs.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Fills the labels from the seeded Calendar and colours the first tab, because the page
        // listener fires only on later page changes.
        updateTabTexts();
        selectTab(0);

        root.findViewById(AppResources.Id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before dismissAllowingStateLoss, because dismissing runs onDismiss,
                // which would otherwise report a cancel as well.
                answered = true;
                // The Date is clamped before the listener sees it, and the same clamped Date is
                // formatted, so both arguments agree.
                Date picked = clamp(calendar.getTime());
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onDateTimeSet(picked, format(picked));
                }
            }
        });
        root.findViewById(AppResources.Id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return root;
    }

    /**
     * Returns the bound that was passed when the date lies outside it, and otherwise the date
     * unchanged; a null bound sets no limit. With minDate at 10:00, a pick of 09:30 comes back as
     * the minDate object itself.
     */
    private Date clamp(Date date) {
        if (minDate != null && date.before(minDate)) {
            return minDate;
        }
        if (maxDate != null && date.after(maxDate)) {
            return maxDate;
        }
        return date;
    }

    private String format(Date date) {
        // The text always uses 24-hour HH:mm, whatever is24HourTime says; only the tab label
        // follows that setting.
        String pattern = mode == Mode.kDateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    private void updateTabTexts() {
        Date date = calendar.getTime();
        if (tabTexts.size() > 0) {
            tabTexts.get(0).setText(new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(date));
        }
        if (tabTexts.size() > 1) {
            // 12-hour labels read like 9:05 PM and 24-hour ones like 21:05. Each size check guards
            // against a label that was never created.
            String pattern = is24HourTime ? "HH:mm" : "h:mm aa";
            tabTexts.get(1).setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(date));
        }
    }

    private void selectTab(int position) {
        int unselected = ContextCompat.getColor(getContext(), AppResources.Color.gray_holo_light);
        // An indicatorColor of 0 counts as unset and falls back to the dark gray, so fully
        // transparent black cannot be chosen.
        int selected = indicatorColor != 0 ? indicatorColor
                : ContextCompat.getColor(getContext(), AppResources.Color.gray_holo_dark);
        for (int i = 0; i < tabTexts.size(); i++) {
            tabTexts.get(i).setTextColor(i == position ? selected : unselected);
        }
    }

    /**
     * Any close other than OK (cancel, back, a tap outside) tells the listener there was no pick.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancel, back and outside taps all arrive here. A recreated fragment has no listener and
        // reports nothing.
        if (!answered && listener != null) {
            answered = true;
            listener.onDateTimeCancel();
        }
    }
}
