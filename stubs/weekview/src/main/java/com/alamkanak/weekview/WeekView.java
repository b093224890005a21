// Stand-in for the fork of com.alamkanak android-week-view (1.2.6) that the app was built with and that no
// registry serves. Own code, written from the app's calls (ui/AgendaFragment*.kt, data/agendaitem/AgendaItemHeader.kt,
// dao/AgendaItemDao_Impl.java), with only the members the app uses: a day/hour calendar view that asks its
// MonthChangeListener for the events of the months it shows, lays them out by day and hour, draws them,
// reports taps on events and scrolls horizontally (days) and vertically (hours).
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    /**
     * No long press on an event is ever reported in this stub, and it has no setter for this
     * listener, unlike the library, whose setEventLongPressListener delivers long presses on
     * events.
     */
    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    /**
     * This stub never reports a long press on an empty slot and offers no setter for this
     * listener, unlike the library, whose setEmptyViewLongPressListener passes the pressed time.
     */
    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(Calendar time);
    }

    public interface ScrollListener {
        void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay);
    }

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * This stub fixes the count at three, unlike the library, which takes it from the
     * noOfVisibleDays attribute and lets setNumberOfVisibleDays change it.
     */
    private static final int NUMBER_OF_VISIBLE_DAYS = 3;
    private static final int DEFAULT_EVENT_COLOR = 0xFF9FC6E7;

    private final Paint mLinePaint = new Paint();
    private final Paint mEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTimeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mHeaderTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mLocationTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float mPadding;
    private final GestureDetector mGestureDetector;
    private final OverScroller mScroller;

    private int mHourHeight;
    private float mEventCornerRadius;
    private float mXScrollingSpeed = 1f;
    private boolean mVerticalFlingEnabled = true;
    private boolean mHorizontalFlingEnabled = true;
    private boolean mShowNowLine = true;
    private Calendar mMinDate;
    private Calendar mMaxDate;
    private DateTimeInterpreter mDateTimeInterpreter;
    private MonthLoader mMonthLoader;
    private EventClickListener mEventClickListener;
    private ScrollListener mScrollListener;

    // position: the first visible day in days from today (fractional while scrolling), the first visible hour
    private float mDayOffset;
    private float mHourOffset;
    private float mTargetDay = Float.NaN;
    private boolean mRefreshEvents;
    private Calendar mFirstVisibleDay;
    private boolean mScrollingHorizontally;
    private boolean mScrollingVertically;
    private final List<EventRect> mEventRects = new ArrayList<>();
    private final RectF mEventsArea = new RectF();

    private static class EventRect {
        final WeekViewEvent event;
        final RectF rect;

        EventRect(WeekViewEvent event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    public WeekView(Context context, AttributeSet attrs) {
        // This stub hands attrs only to View, so WeekView XML attributes in a layout, such as
        // hourHeight, textSize or noOfVisibleDays, have no effect here, unlike the library, whose
        // constructor reads them as styled attributes.
        super(context, attrs);
        mPadding = dp(4);
        mHourHeight = (int) dp(50);
        mEventCornerRadius = 0;
        mLinePaint.setColor(0xFFE0E0E0);
        mTimeTextPaint.setColor(Color.GRAY);
        mTimeTextPaint.setTextSize(sp(12));
        mHeaderTextPaint.setColor(Color.DKGRAY);
        mHeaderTextPaint.setTextSize(sp(12));
        mHeaderTextPaint.setTextAlign(Paint.Align.CENTER);
        mEventTextPaint.setTextSize(sp(12));
        mEventTextPaint.setFakeBoldText(true);
        mLocationTextPaint.setTextSize(sp(12));
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (!mScroller.isFinished() && !Float.isNaN(mTargetDay)) {
                    moveTo(mTargetDay, mHourOffset);
                }
                mTargetDay = Float.NaN;
                mScroller.forceFinished(true);
                mScrollingHorizontally = false;
                mScrollingVertically = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mScrollingHorizontally && !mScrollingVertically) {
                    mScrollingHorizontally = Math.abs(distanceX) > Math.abs(distanceY);
                    mScrollingVertically = !mScrollingHorizontally;
                }
                if (mScrollingHorizontally) {
                    moveTo(mDayOffset + distanceX * mXScrollingSpeed / columnWidth(), mHourOffset);
                } else {
                    moveTo(mDayOffset, mHourOffset + distanceY / mHourHeight);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mScrollingHorizontally && mHorizontalFlingEnabled) {
                    // a horizontal fling turns the page of visible days
                    animateToDay(Math.round(mDayOffset) + (velocityX < 0 ? NUMBER_OF_VISIBLE_DAYS : -NUMBER_OF_VISIBLE_DAYS));
                } else if (mScrollingVertically && mVerticalFlingEnabled) {
                    int y = Math.round(mHourOffset * mHourHeight);
                    mScroller.fling(0, y, 0, (int) -velocityY, 0, 0, 0, (int) (maxHourOffset() * mHourHeight));
                    postInvalidateOnAnimation();
                } else {
                    return false;
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mEventClickListener != null) {
                    for (int i = mEventRects.size() - 1; i >= 0; i--) {
                        EventRect eventRect = mEventRects.get(i);
                        boolean visible = eventRect.event.isAllDay() || mEventsArea.contains(e.getX(), e.getY());
                        if (visible && eventRect.rect.contains(e.getX(), e.getY())) {
                            playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            mEventClickListener.onEventClick(eventRect.event, eventRect.rect);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    // ---- API used by the app

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        mMonthLoader = new MonthLoader(listener);
        invalidate();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public ScrollListener getScrollListener() { return mScrollListener; }

    public void setScrollListener(ScrollListener listener) { mScrollListener = listener; }

    public DateTimeInterpreter getDateTimeInterpreter() {
        if (mDateTimeInterpreter == null) {
            mDateTimeInterpreter = new DateTimeInterpreter() {
                @Override
                public String interpretDate(Calendar date) {
                    return new SimpleDateFormat("EEE d.M.", Locale.getDefault()).format(date.getTime());
                }

                @Override
                public String interpretTime(int hour) {
                    return String.format(Locale.getDefault(), "%02d:00", hour);
                }
            };
        }
        return mDateTimeInterpreter;
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        mDateTimeInterpreter = interpreter;
        invalidate();
    }

    public float getXScrollingSpeed() { return mXScrollingSpeed; }

    public void setXScrollingSpeed(float speed) { mXScrollingSpeed = speed; }

    public boolean isVerticalFlingEnabled() { return mVerticalFlingEnabled; }

    public void setVerticalFlingEnabled(boolean enabled) { mVerticalFlingEnabled = enabled; }

    public boolean isHorizontalFlingEnabled() { return mHorizontalFlingEnabled; }

    public void setHorizontalFlingEnabled(boolean enabled) { mHorizontalFlingEnabled = enabled; }

    public void setEventCornerRadius(int radius) {
        mEventCornerRadius = radius;
        invalidate();
    }

    /** size in px of the hour labels and day headers */
    public void setTimeTextSize(int size) {
        mTimeTextPaint.setTextSize(size);
        mHeaderTextPaint.setTextSize(size);
        invalidate();
    }

    /** size in px of the event location line */
    public void setLocationTextSize(int size) {
        mLocationTextPaint.setTextSize(size);
        invalidate();
    }

    public void setShowNowLine(boolean show) {
        mShowNowLine = show;
        invalidate();
    }

    public int getHourHeight() { return mHourHeight; }

    /** Sets the height of an hour in px, keeping the first visible hour */
    public void setNewHourHeight(int height) {
        if (height <= 0) return;
        mHourHeight = height;
        moveTo(mDayOffset, mHourOffset);
    }

    public Calendar getMinDate() { return mMinDate; }

    public void setMinDate(Calendar minDate) {
        mMinDate = minDate;
        moveTo(mDayOffset, mHourOffset);
    }

    public Calendar getMaxDate() { return mMaxDate; }

    public void setMaxDate(Calendar maxDate) {
        mMaxDate = maxDate;
        moveTo(mDayOffset, mHourOffset);
    }

    public void goToDate(Calendar date) {
        mScroller.forceFinished(true);
        mTargetDay = Float.NaN;
        moveTo(dayIndex(date), mHourOffset);
    }

    public void goToHour(double hour) {
        mScroller.forceFinished(true);
        moveTo(mDayOffset, (float) hour);
    }

    /** @return the first (leftmost) day shown */
    public Calendar getFirstVisibleDay() {
        return dayAt((int) Math.floor(mDayOffset + 0.001));
    }

    public double getFirstVisibleHour() {
        return mHourOffset;
    }

    /** The MonthChangeListener is asked again for the events of the shown months at the next drawing */
    public void notifyDatasetChanged() {
        mRefreshEvents = true;
        invalidate();
    }

    public void reload() {
        notifyDatasetChanged();
    }

    // ---- layout and scrolling

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    private float timeColumnWidth() {
        float width = 0;
        for (int hour = 0; hour < 24; hour++) {
            width = Math.max(width, mTimeTextPaint.measureText(getDateTimeInterpreter().interpretTime(hour)));
        }
        return width + 2 * mPadding;
    }

    private float columnWidth() {
        return (getWidth() - timeColumnWidth()) / NUMBER_OF_VISIBLE_DAYS;
    }

    private float headerHeight() {
        return mHeaderTextPaint.getTextSize() + 2 * mPadding + (hasAllDayEvents() ? allDayHeight() : 0);
    }

    private float allDayHeight() {
        return mEventTextPaint.getTextSize() + 2 * mPadding;
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** days from today to the day of date (negative before today) */
    private static int dayIndex(Calendar date) {
        long today = startOfDay(Calendar.getInstance()).getTimeInMillis();
        return (int) Math.round((startOfDay(date).getTimeInMillis() - today) / (double) DAY_MILLIS);
    }

    private static Calendar dayAt(int index) {
        Calendar day = startOfDay(Calendar.getInstance());
        day.add(Calendar.DATE, index);
        return day;
    }

    private float minDayOffset() {
        return mMinDate == null ? -Float.MAX_VALUE : dayIndex(mMinDate);
    }

    private float maxDayOffset() {
        if (mMaxDate == null) return Float.MAX_VALUE;
        return Math.max(minDayOffset(), dayIndex(mMaxDate) - NUMBER_OF_VISIBLE_DAYS + 1);
    }

    private float maxHourOffset() {
        if (getHeight() <= 0) return 24;
        return Math.max(0, 24 - (getHeight() - headerHeight()) / mHourHeight);
    }

    /** keeps the position within minDate/maxDate and the hours of a day */
    private void clampPosition() {
        mDayOffset = Math.max(minDayOffset(), Math.min(maxDayOffset(), mDayOffset));
        mHourOffset = Math.max(0, Math.min(maxHourOffset(), mHourOffset));
    }

    private void moveTo(float dayOffset, float hourOffset) {
        mDayOffset = dayOffset;
        mHourOffset = hourOffset;
        clampPosition();
        invalidate();
    }

    private void animateToDay(float day) {
        float columnWidth = columnWidth();
        mTargetDay = Math.max(minDayOffset(), Math.min(maxDayOffset(), day));
        mScroller.startScroll(Math.round(mDayOffset * columnWidth), 0, Math.round((mTargetDay - mDayOffset) * columnWidth), 0);
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && mScrollingHorizontally && mScroller.isFinished()) {
            animateToDay(Math.round(mDayOffset));
        }
        return handled;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            if (!Float.isNaN(mTargetDay)) {
                moveTo(mScroller.getCurrX() / columnWidth(), mHourOffset);
            } else {
                moveTo(mDayOffset, mScroller.getCurrY() / (float) mHourHeight);
            }
            postInvalidateOnAnimation();
        } else if (!Float.isNaN(mTargetDay)) {
            moveTo(mTargetDay, mHourOffset);
            mTargetDay = Float.NaN;
        }
    }

    // ---- events of a day

    private List<WeekViewEvent> eventsOfDay(Calendar day) {
        List<WeekViewEvent> result = new ArrayList<>();
        if (mMonthLoader == null) return result;
        long dayStart = day.getTimeInMillis();
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DATE, 1);
        long dayEnd = next.getTimeInMillis();
        for (WeekViewEvent event : mMonthLoader.getEvents(day)) {
            if (event.getStartTime() == null || event.getEndTime() == null) continue;
            long start = event.getStartTime().getTimeInMillis();
            long end = Math.max(event.getEndTime().getTimeInMillis(), start + 1);
            if (start < dayEnd && end > dayStart) result.add(event);
        }
        Collections.sort(result, (a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        return result;
    }

    private boolean hasAllDayEvents() {
        int first = (int) Math.floor(mDayOffset);
        for (int i = first; i <= first + NUMBER_OF_VISIBLE_DAYS; i++) {
            for (WeekViewEvent event : eventsOfDay(dayAt(i))) {
                if (event.isAllDay()) return true;
            }
        }
        return false;
    }

    /**
     * Places the timed events of a day: events that overlap (directly or through others) form a group whose
     * width is shared; each event takes the first column free at its start.
     */
    private void layoutDay(Calendar day, float left, float width, float top) {
        List<WeekViewEvent> events = new ArrayList<>();
        for (WeekViewEvent event : eventsOfDay(day)) {
            if (!event.isAllDay()) events.add(event);
        }
        long dayStart = day.getTimeInMillis();
        int groupStart = 0;
        long groupEnd = Long.MIN_VALUE;
        List<Long> columnEnds = new ArrayList<>();
        int[] columns = new int[events.size()];
        for (int i = 0; i <= events.size(); i++) {
            WeekViewEvent event = i < events.size() ? events.get(i) : null;
            long start = event == null ? Long.MAX_VALUE : event.getStartTime().getTimeInMillis();
            if (start >= groupEnd && i > groupStart) {
                // the group [groupStart, i) is complete
                for (int j = groupStart; j < i; j++) {
                    WeekViewEvent e = events.get(j);
                    float columnWidth = width / columnEnds.size();
                    float startMinutes = Math.max(0, (e.getStartTime().getTimeInMillis() - dayStart) / 60000f);
                    float endMinutes = Math.min(24 * 60, (e.getEndTime().getTimeInMillis() - dayStart) / 60000f);
                    RectF rect = new RectF(left + columns[j] * columnWidth, top + startMinutes / 60 * mHourHeight,
                            left + (columns[j] + 1) * columnWidth, top + Math.max(endMinutes, startMinutes + 15) / 60 * mHourHeight);
                    mEventRects.add(new EventRect(e, rect));
                }
                groupStart = i;
                columnEnds.clear();
            }
            if (event == null) break;
            long end = event.getEndTime().getTimeInMillis();
            int column = 0;
            while (column < columnEnds.size() && columnEnds.get(column) > start) column++;
            if (column == columnEnds.size()) columnEnds.add(end); else columnEnds.set(column, end);
            columns[i] = column;
            groupEnd = i == groupStart ? end : Math.max(groupEnd, end);
        }
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRefreshEvents && mMonthLoader != null) mMonthLoader.clear();
        clampPosition();
        float timeWidth = timeColumnWidth();
        float columnWidth = columnWidth();
        if (columnWidth <= 0) return;
        float headerHeight = headerHeight();
        int firstIndex = (int) Math.floor(mDayOffset);
        float daysLeft = timeWidth - mDayOffset * columnWidth;

        Calendar firstVisibleDay = getFirstVisibleDay();
        if (mFirstVisibleDay == null || !mFirstVisibleDay.equals(firstVisibleDay)) {
            Calendar old = mFirstVisibleDay;
            mFirstVisibleDay = firstVisibleDay;
            if (mScrollListener != null) mScrollListener.onFirstVisibleDayChanged(firstVisibleDay, old);
        }

        // layout of the visible days
        mEventRects.clear();
        float eventsTop = headerHeight - mHourOffset * mHourHeight;
        for (int i = firstIndex; i <= firstIndex + NUMBER_OF_VISIBLE_DAYS; i++) {
            float left = daysLeft + i * columnWidth;
            layoutDay(dayAt(i), left + 1, columnWidth - 2, eventsTop);
        }

        // hour lines and timed events, below the header and right of the time column
        canvas.save();
        mEventsArea.set(timeWidth, headerHeight, getWidth(), getHeight());
        canvas.clipRect(mEventsArea);
        for (int hour = 0; hour <= 24; hour++) {
            float y = eventsTop + hour * mHourHeight;
            canvas.drawLine(timeWidth, y, getWidth(), y, mLinePaint);
        }
        for (int i = firstIndex; i <= firstIndex + NUMBER_OF_VISIBLE_DAYS; i++) {
            float x = daysLeft + i * columnWidth;
            canvas.drawLine(x, headerHeight, x, getHeight(), mLinePaint);
        }
        for (EventRect eventRect : mEventRects) {
            drawEvent(canvas, eventRect.event, eventRect.rect);
        }
        if (mShowNowLine) {
            Calendar now = Calendar.getInstance();
            float x = daysLeft + dayIndex(now) * columnWidth;
            float y = eventsTop + (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 60f * mHourHeight;
            mEventPaint.setColor(Color.RED);
            canvas.drawRect(x, y - 1, x + columnWidth, y + 1, mEventPaint);
        }
        canvas.restore();

        // header: day names and all-day events
        canvas.save();
        canvas.clipRect(timeWidth, 0, getWidth(), headerHeight);
        canvas.drawColor(Color.WHITE);
        for (int i = firstIndex; i <= firstIndex + NUMBER_OF_VISIBLE_DAYS; i++) {
            Calendar day = dayAt(i);
            float left = daysLeft + i * columnWidth;
            CharSequence text = TextUtils.ellipsize(getDateTimeInterpreter().interpretDate(day), mHeaderTextPaint,
                    columnWidth - mPadding, TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), left + columnWidth / 2, mPadding - mHeaderTextPaint.ascent(), mHeaderTextPaint);
            float top = mHeaderTextPaint.getTextSize() + 2 * mPadding;
            for (WeekViewEvent event : eventsOfDay(day)) {
                if (!event.isAllDay()) continue;
                RectF rect = new RectF(left + 1, top, left + columnWidth - 1, top + allDayHeight() - 2);
                mEventRects.add(new EventRect(event, rect));
                drawEvent(canvas, event, rect);
                break;
            }
        }
        canvas.restore();

        // time column
        canvas.save();
        canvas.clipRect(0, headerHeight, timeWidth, getHeight());
        for (int hour = 0; hour < 24; hour++) {
            float y = eventsTop + hour * mHourHeight - mTimeTextPaint.ascent();
            canvas.drawText(getDateTimeInterpreter().interpretTime(hour), mPadding, y, mTimeTextPaint);
        }
        canvas.restore();
        // a listener that asked for a refresh while its months were loaded gets no second round
        mRefreshEvents = false;
    }

    private void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect) {
        mEventPaint.setColor(event.getColor() == 0 ? DEFAULT_EVENT_COLOR : event.getColor());
        canvas.drawRoundRect(rect, mEventCornerRadius, mEventCornerRadius, mEventPaint);
        int textColor = event.getTextColor() == 0 ? Color.BLACK : event.getTextColor();
        mEventTextPaint.setColor(textColor);
        mLocationTextPaint.setColor(textColor);
        float textWidth = rect.width() - 2 * mPadding;
        if (textWidth <= 0) return;
        canvas.save();
        canvas.clipRect(rect);
        float y = rect.top + mPadding - mEventTextPaint.ascent();
        if (event.getName() != null) {
            CharSequence name = TextUtils.ellipsize(event.getName(), mEventTextPaint, textWidth, TextUtils.TruncateAt.END);
            canvas.drawText(name, 0, name.length(), rect.left + mPadding, y, mEventTextPaint);
            y += mEventTextPaint.getFontSpacing();
        }
        if (event.getLocation() != null && !event.isAllDay()) {
            CharSequence location = TextUtils.ellipsize(event.getLocation(), mLocationTextPaint, textWidth, TextUtils.TruncateAt.END);
            canvas.drawText(location, 0, location.length(), rect.left + mPadding, y - mLocationTextPaint.ascent() + mEventTextPaint.ascent(), mLocationTextPaint);
        }
        canvas.restore();
    }
}
