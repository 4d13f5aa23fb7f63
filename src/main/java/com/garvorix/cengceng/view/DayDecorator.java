/*
 * Gives the calendar view a fixed set of days to mark; the view asks shouldDecorate for each day
 * and applies decorate to those that match.
 */
package com.garvorix.cengceng.view;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

/**
 * Marks the given days of a MaterialCalendarView with a dot under the day number.
 */
public class DayDecorator implements DayViewDecorator {
    private static final int DOT_COLOR = 0xFFFF6A88;

    private final HashSet<CalendarDay> days;
    private final float radius;

    public DayDecorator(Context context, Collection<CalendarDay> days) {
        // Copied into a hash set so lookups are quick and later changes to the caller's collection
        // do not change which days are marked.
        this.days = new HashSet<CalendarDay>(days);
        // Three density-independent pixels converted to screen pixels: on a density-2 screen the
        // radius is 6 px.
        this.radius = 3 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(radius, DOT_COLOR));
    }
}
