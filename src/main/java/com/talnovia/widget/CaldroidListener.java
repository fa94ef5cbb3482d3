/*
 * Callbacks fired when a calendar day is tapped or long-pressed, or the shown month changes.
 */
package com.talnovia.widget;

import android.view.View;

import java.util.Date;

/**
 * Receives the CaldroidFragment's events.
 */
public interface CaldroidListener {

    void onSelectDate(Date date, View view);

    void onChangeMonth(int month, int year);

    void onLongClickDate(Date date, View view);
}
