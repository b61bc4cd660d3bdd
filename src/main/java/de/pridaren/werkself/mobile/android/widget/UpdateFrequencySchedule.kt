/*
 * Holds a fixed weekly table of Berlin-time events, each flagged highFrequency or not, and finds
 * the two consecutive events that enclose a given moment. Moments are compared as minutes of the
 * week. The last event is copied one week back, so moments after it, or before the first event,
 * still fall between two events.
 */
package de.pridaren.werkself.mobile.android.widget

import java.util.Calendar
import java.util.TimeZone

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours

class UpdateFrequencySchedule {
    /**
     * Declared inner so it can call the outer minuteOfWeek; its key is computed once at
     * construction.
     */
    inner class Event(
        val dayOfWeek: Int /* Calendar.DAY_OF_WEEK */,
        val hourOfDay: Int /* Calendar.HOUR_OF_DAY */,
        val minute: Int /* Calendar.MINUTE */,
        val highFrequency: Boolean,
    ) {
        val minuteOfWeek =
            minuteOfWeek(dayOfWeek, hourOfDay, minute)

        override fun toString(): String =
            "Event(dayOfWeek=$dayOfWeek, hourOfDay=$hourOfDay, minute=$minute, highFrequency=$highFrequency)"

        /**
         * The fields are set on a calendar for the current instant, so seconds and milliseconds
         * come from now.
         */
        fun toCalendar(): Calendar {
            return Calendar.getInstance(TIME_ZONE).also {
                it[Calendar.DAY_OF_WEEK] = dayOfWeek
                it[Calendar.HOUR_OF_DAY] = hourOfDay
                it[Calendar.MINUTE] = minute
            }
        }
    }

    /**
     * A day counts 1440 minutes and an hour 60. With SUNDAY = 1, Sunday 15:30 gives 1440 + 900 +
     * 30 = 2370, and Saturday 20:30 gives 7 × 1440 + 1230 = 11310.
     */
    private fun minuteOfWeek(
        dayOfWeek: Int /* Calendar.DAY_OF_WEEK */,
        hourOfDay: Int /* Calendar.HOUR_OF_DAY */,
        minute: Int /* Calendar.MINUTE */
    ) = minute.plus(hourOfDay.hours.inWholeMinutes)
        .plus(dayOfWeek.days.inWholeMinutes).toInt()

    /**
     * The list must stay in ascending minute order, since the search takes the first enclosing
     * pair and the wrap relies on last().
     */
    private val weeklyEvents = listOf(
        Event(Calendar.SUNDAY, 15, 30, true),
        Event(Calendar.SUNDAY, 21, 30, false),
        Event(Calendar.TUESDAY, 18, 30, true),
        Event(Calendar.TUESDAY, 22, 30, false),
        Event(Calendar.WEDNESDAY, 18, 30, true),
        Event(Calendar.WEDNESDAY, 22, 30, false),
        Event(Calendar.FRIDAY, 20, 30, true),
        Event(Calendar.FRIDAY, 22, 30, false),
        Event(Calendar.SATURDAY, 15, 30, true),
        Event(Calendar.SATURDAY, 20, 30, false)
    )
    /**
     * Saturday 20:30 moved to day 0 becomes minute 1230. That is below every real moment (Sunday
     * 00:00 is 1440), so it covers the span up to the first Sunday event.
     */
    private val beforeWeekEvent = weeklyEvents.last().let {
        Event(
            it.dayOfWeek - 7,
            it.hourOfDay,
            it.minute,
            it.highFrequency
        )
    }

    fun getCurrentEventBoundaries(time: Calendar = Calendar.getInstance(TIME_ZONE)): Pair<Event, Event> {
        // Saturday 23:00 is 11460, which is at or past 11310, so it becomes 1380 and lands between
        // 1230 and 2370.
        val posMinuteOfWeek = minuteOfWeek(
            time.get(Calendar.DAY_OF_WEEK),
            time.get(Calendar.HOUR_OF_DAY),
            time.get(Calendar.MINUTE)
        ).let {
            // after the last event of the week, continue from the wrapped-around event before the week
            if (it >= weeklyEvents.last().minuteOfWeek) it - 7.days.inWholeMinutes.toInt() else it
        }

        // runningFold yields (beforeWeekEvent, first) and then (previous end, current) for each
        // event. The second pair, (Sunday 15:30, Sunday 15:30), is empty and never matches. Spans
        // are half-open, so a moment exactly at an event returns that event as the start. Because
        // the spans cover 1230 up to 11310, and later moments wrap below 1440, first always finds
        // a pair.
        return weeklyEvents.asSequence()
            .runningFold(beforeWeekEvent to weeklyEvents.first()) { (_, prev), curr ->
                prev to curr
            }.first { (prev, curr) ->
                val prevMinute = prev.minuteOfWeek
                val currMinute = curr.minuteOfWeek
                posMinuteOfWeek < currMinute && prevMinute <= posMinuteOfWeek
            }
    }

    companion object {
        val TIME_ZONE: TimeZone = TimeZone.getTimeZone("Europe/Berlin")
    }
}
