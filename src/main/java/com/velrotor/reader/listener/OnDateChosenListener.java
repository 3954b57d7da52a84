package com.velrotor.reader.listener;

/**
 * Told the date picked in a date chooser; month is 1-based.
 */
public interface OnDateChosenListener {
    /**
     * month runs 1 to 12, unlike Calendar.MONTH, which starts at 0.
     */
    void onDateChosen(int year, int month, int day);
}
