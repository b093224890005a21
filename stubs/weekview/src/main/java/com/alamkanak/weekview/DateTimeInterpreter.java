// Stand-in for the unserved fork of com.alamkanak android-week-view (see WeekView.java).
package com.alamkanak.weekview;

import java.util.Calendar;

/** Texts of the WeekView's day headers and hour labels. */
public interface DateTimeInterpreter {
    String interpretDate(Calendar date);

    String interpretTime(int hour);
}
