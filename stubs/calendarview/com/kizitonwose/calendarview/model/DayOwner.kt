// Stand-in for the calendar library com.kizitonwose.calendarview (1.0.x API), which no registry
// serves: only the members the app calls, written from its callers.
package com.kizitonwose.calendarview.model

/**
 * Which month a day cell belongs to, seen from the month grid that shows it: a leading day of
 * the previous month, a day of the month itself, or a trailing day of the next month.
 */
enum class DayOwner {
    PREVIOUS_MONTH,
    THIS_MONTH,
    NEXT_MONTH
}
