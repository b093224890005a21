// Stand-in for the unserved fork of com.alamkanak android-week-view (see WeekView.java).
package com.alamkanak.weekview;

import androidx.room.ColumnInfo;

import java.util.Calendar;

/**
 * An event shown in the WeekView. The app stores its subclass AgendaItemHeader as a Room row
 * (table agendaitem_header), so these fields are its columns: mId as agendaItemId, the others under their field names.
 */
public class WeekViewEvent {
    @ColumnInfo(name = "agendaItemId")
    private long mId;
    private Calendar mStartTime;
    private Calendar mEndTime;
    private String mName;
    private String mLocation;
    private int mColor;
    private int mTextColor;
    private boolean mAllDay;

    public WeekViewEvent(long id, String name, String location, Calendar startTime, Calendar endTime) {
        this(id, name, location, startTime, endTime, false);
    }

    public WeekViewEvent(long id, String name, String location, Calendar startTime, Calendar endTime, boolean allDay) {
        mId = id;
        mName = name;
        mLocation = location;
        mStartTime = startTime;
        mEndTime = endTime;
        mAllDay = allDay;
    }

    public long getId() { return mId; }
    public void setId(long id) { mId = id; }
    public Calendar getStartTime() { return mStartTime; }
    public void setStartTime(Calendar startTime) { mStartTime = startTime; }
    public Calendar getEndTime() { return mEndTime; }
    public void setEndTime(Calendar endTime) { mEndTime = endTime; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getLocation() { return mLocation; }
    public void setLocation(String location) { mLocation = location; }
    public int getColor() { return mColor; }
    public void setColor(int color) { mColor = color; }
    public int getTextColor() { return mTextColor; }
    public void setTextColor(int textColor) { mTextColor = textColor; }
    public boolean isAllDay() { return mAllDay; }
    public void setAllDay(boolean allDay) { mAllDay = allDay; }
}
