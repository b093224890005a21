// Stand-in for the unserved fork of com.alamkanak android-week-view (see WeekView.java).
package com.alamkanak.weekview;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Asks its MonthChangeListener for the events of a month, once per month until cleared. */
public class MonthLoader {

    public interface MonthChangeListener {
        /** @param newMonth 1 = January */
        List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    private final MonthChangeListener mListener;
    private final Map<Integer, List<WeekViewEvent>> mMonths = new HashMap<>();

    public MonthLoader(MonthChangeListener listener) {
        mListener = listener;
    }

    List<WeekViewEvent> getEvents(Calendar day) {
        int year = day.get(Calendar.YEAR);
        int month = day.get(Calendar.MONTH);
        List<WeekViewEvent> events = mMonths.get(year * 12 + month);
        if (events == null) {
            List<? extends WeekViewEvent> loaded = mListener.onMonthChange(year, month + 1);
            events = loaded == null ? new ArrayList<WeekViewEvent>() : new ArrayList<WeekViewEvent>(loaded);
            mMonths.put(year * 12 + month, events);
        }
        return events;
    }

    void clear() {
        mMonths.clear();
    }
}
