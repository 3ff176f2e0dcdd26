/*
 * Bridges native date selection to an Android date widget: a DatePicker with its calendar hidden,
 * or a CalendarView, chosen by mUseSimpleView, which the constructor sets to true. Native code
 * calls update with timestamps in seconds. The widget is built on the UI thread during the first
 * update, and bounds and date are set with the listeners muted. Only user changes reach
 * dateSelected, in seconds and with the stored object pointer. In CalendarView mode, resize and
 * setVisible wait for a first non-zero size, which then stays fixed.
 */
package com.alteria.nativecomponents;

import android.os.Build;
import android.widget.CalendarView;
import android.widget.DatePicker;

import java.util.Calendar;

public class JDatePicker extends JNativeView {
    private long mObjectPointer;
    private CalendarView mDatePicker = null;
    private DatePicker mSimpleDatePicker = null;
    private long mSelectedDate = 0;
    private long mMinimumDate = 0, mMaximumDate = 0;
    /**
     * Raised while update sets the widget from code, so both change listeners return early and
     * native code is not told about a date it set itself.
     */
    private boolean mIgnoreDateChanges = false;
    private boolean mHaveFinalDimensions = false;
    private boolean mUseSimpleView;

    public JDatePicker(long objectPointer) {
        mObjectPointer = objectPointer;
        mUseSimpleView = true;
    }

    public native void dateSelected(long seconds, long objectPointer);

    private void notifyDateChange() {
        // Note: This must be in seconds difference from the 1970 date
        ld("Selected date is %d (milliseconds)", mSelectedDate);
        // Integer division drops the sub-second part, for example 86400500 ms becomes 86400.
        dateSelected(mSelectedDate / 1000, mObjectPointer);
    }

    protected void initialize() {
        if (mUseSimpleView) {
            mSimpleDatePicker = new DatePicker(QmlApi.instance, null, android.R.style.Theme);
            Calendar now = Calendar.getInstance();
            mSimpleDatePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    JDatePicker.this.ld("onSelectedDayChange(%d, %d, %d)", year, month, day);
                    if (mIgnoreDateChanges) {
                        return;
                    }

                    // The calendar starts at the current time, so the stored milliseconds keep
                    // today's time of day; only year, month and day come from the widget.
                    Calendar newSelectedDate = Calendar.getInstance();
                    newSelectedDate.set(Calendar.YEAR, year);
                    newSelectedDate.set(Calendar.MONTH, month);
                    newSelectedDate.set(Calendar.DATE, day);

                    if (mSelectedDate != newSelectedDate.getTimeInMillis()) {
                        mSelectedDate = newSelectedDate.getTimeInMillis();
                        notifyDateChange();
                    }
                }
            });
            if (QmlApi.Companion.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                mSimpleDatePicker.setCalendarViewShown(false);
            }

            setView(mSimpleDatePicker);
        } else {
            mDatePicker = new CalendarView(QmlApi.instance);
            mDatePicker.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                    JDatePicker.this.ld("onSelectedDayChange");
                    if (mIgnoreDateChanges) {
                        return;
                    }
                    if (mSelectedDate != view.getDate()) {
                        mSelectedDate = view.getDate();

                        notifyDateChange();
                    }
                }
            });
            mDatePicker.setShowWeekNumber(false);
            setView(mDatePicker);
        }

        initialized = true;
    }

    public void update(final int dummy, long minimumDate, long maximumDate, long selectedDate, final int dummy2) {
        ld("update(%d, %d, %d, %d, %d)", dummy, minimumDate, maximumDate, selectedDate, dummy2);

        // Round the timestamps down to a whole day and convert them to milliseconds.
        final long startDate = (selectedDate - (selectedDate % 86400)) * 1000;
        // The minimum is pulled down and the maximum pushed up so the range always holds the
        // selected day. Example: selectedDate 90000 gives 86400000 ms, and minimumDate 200000
        // rounds to 172800000, so the minimum becomes 86400000. Java's % keeps the sign, so
        // negative seconds round toward zero.
        mMinimumDate = Math.min((minimumDate - (minimumDate % 86400)) * 1000, startDate);
        mMaximumDate = Math.max((maximumDate - (maximumDate % 86400)) * 1000, startDate);
        ld("rounded(%d, %d, %d)", mMinimumDate, mMaximumDate, startDate);

        QmlApi.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!initialized)
                    initialize();

                ld("setting times");
                mIgnoreDateChanges = true;

                if (mUseSimpleView) {
                    // A start date of 0, which selectedDate values from 0 to 86399 produce, leaves
                    // the simple picker and its bounds untouched.
                    if (startDate != 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(startDate);
                        mSimpleDatePicker.setMaxDate(mMaximumDate);
                        mSimpleDatePicker.setMinDate(mMinimumDate);
                        mSimpleDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                } else {
                    ld("setting date to %d (milliseconds)", startDate);
                    // The new minimum is applied only after the date has moved to startDate, which
                    // the rounding keeps at or above it. Resetting minimum and date to 0 first
                    // stops an earlier, higher minimum from constraining the steps in between.
                    mDatePicker.setMinDate(0);
                    mDatePicker.setDate(0, false, false);
                    mDatePicker.setMaxDate(mMaximumDate);
                    mDatePicker.setDate(startDate, false, false);
                    mDatePicker.setMinDate(mMinimumDate);
                }

                mIgnoreDateChanges = false;
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        // Do not trust signalled visibility changes until the final size is known.
        if (!mUseSimpleView && !mHaveFinalDimensions)
            return;
        super.setVisible(visible);
    }

    @Override
    public void resize(int x, int y, int width, int height) {
        if (mUseSimpleView) {
            super.resize(x, y, width, height);
        } else {
            if (!mHaveFinalDimensions) {
                // A zero width or height is ignored, so the first non-zero size becomes the fixed
                // size for all later resizes.
                if (width != 0 && height != 0) {
                    mHaveFinalDimensions = true;
                    super.resize(x, y, width, height);
                }
            } else {
                // The flag is saved and restored around the size-driven setVisible call, so that
                // call does not replace the requested visibility.
                boolean oldVisible = mVisible;

                // A frame smaller than the fixed size in either dimension hides the view instead
                // of shrinking it; an equal or larger frame shows it.
                if (width < mWidth || height < mHeight)
                    setVisible(false);
                else
                    setVisible(true);

                mVisible = oldVisible;

                // Keep the current size; only the position follows.
                super.resize(x, y, mWidth, mHeight);
            }
        }
    }
}
