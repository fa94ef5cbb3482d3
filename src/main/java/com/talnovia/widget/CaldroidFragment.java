/*
 * Dialog fragment whose view is a platform DatePicker opened on today's date. Each change of the
 * picked day is passed to the registered listener as a Date. It does not dismiss itself, so the
 * listener has to.
 */
package com.talnovia.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A dialog that shows a month's days; the day the user picks goes to the listener's onSelectDate.
 */
public class CaldroidFragment extends DialogFragment {

    private CaldroidListener caldroidListener;

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /**
     * Takes back the arguments that were saved in savedInstanceState under key.
     */
    public void restoreDialogStatesFromKey(FragmentManager manager, Bundle savedInstanceState, String key, String dialogTag) {
        // savedInstanceState must not be null; when nothing is stored under key, the current
        // arguments stay as they are.
        Bundle state = savedInstanceState.getBundle(key);
        if (state != null) {
            setArguments(state);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DatePicker picker = new DatePicker(getActivity());
        Calendar today = Calendar.getInstance();
        picker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        // A change made before a listener is set is ignored.
                        if (caldroidListener != null) {
                            Calendar chosen = Calendar.getInstance();
                            // clear zeroes every field first, so the Date falls at local midnight
                            // with no hours or milliseconds carried over from now. The month
                            // arrives zero-based, as Calendar.set expects.
                            chosen.clear();
                            chosen.set(year, month, day);
                            caldroidListener.onSelectDate(chosen.getTime(), view);
                        }
                    }
                });
        return picker;
    }
}
