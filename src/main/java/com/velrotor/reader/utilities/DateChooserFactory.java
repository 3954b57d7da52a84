/*
 * Creates a date picker dialog fragment bounded by a first and a last date. The dates and the
 * slider flag travel in the fragment arguments as milliseconds, which survive recreation, while
 * the listener is set straight into a field. onCreateDialog builds the platform DatePickerDialog
 * from the arguments, and onDateSet forwards the picked date to the listener.
 */
package com.velrotor.reader.utilities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.velrotor.reader.listener.OnDateChosenListener;

import java.util.Calendar;

/**
 * Builds the dialog for choosing an archive date.
 */
public final class DateChooserFactory {

    private DateChooserFactory() {
    }

    public static DialogFragment getDateChooser(boolean forceDateSlider, Calendar first, Calendar last, Calendar selected, OnDateChosenListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(DatePickerFragment.FORCE_DATE_SLIDER, forceDateSlider);
        // first, last and selected must be non-null; only their instants are kept, not their time
        // zones.
        arguments.putLong(DatePickerFragment.FIRST, first.getTimeInMillis());
        arguments.putLong(DatePickerFragment.LAST, last.getTimeInMillis());
        arguments.putLong(DatePickerFragment.SELECTED, selected.getTimeInMillis());
        fragment.setArguments(arguments);
        fragment.onDateChosenListener = listener;
        return fragment;
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        static final String FORCE_DATE_SLIDER = "com.velrotor.reader.force_date_slider";
        static final String FIRST = "com.velrotor.reader.first_date";
        static final String LAST = "com.velrotor.reader.last_date";
        static final String SELECTED = "com.velrotor.reader.selected_date";

        private OnDateChosenListener onDateChosenListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (onDateChosenListener == null) {
                // The listener is not kept across recreation: with nothing to report to, no dialog.
                setShowsDialog(false);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            Calendar selected = Calendar.getInstance();
            // Falls back to now if the selected time is absent.
            selected.setTimeInMillis(arguments.getLong(SELECTED, selected.getTimeInMillis()));
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, selected.get(Calendar.YEAR),
                    selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
            DatePicker datePicker = dialog.getDatePicker();
            long first = arguments.getLong(FIRST);
            long last = arguments.getLong(LAST);
            // Bounds are applied only when they are in order; a first date after the last, for
            // example, leaves the picker unbounded rather than giving it an empty range.
            if (first <= last) {
                datePicker.setMinDate(first);
                datePicker.setMaxDate(last);
            }
            if (arguments.getBoolean(FORCE_DATE_SLIDER)) {
                // Spinners replace the calendar grid when the slider is forced.
                datePicker.setCalendarViewShown(false);
                datePicker.setSpinnersShown(true);
            }
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (onDateChosenListener != null) {
                // DatePicker months start at 0 and the listener's at 1: March arrives as 2 and is
                // passed on as 3.
                onDateChosenListener.onDateChosen(year, monthOfYear + 1, dayOfMonth);
            }
        }
    }
}
