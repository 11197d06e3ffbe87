// Stand-in for the calendar library com.kizitonwose.calendarview (1.0.x API), which no registry
// serves: only the members the app calls, written from its callers.
package com.kizitonwose.calendarview.model

import java.time.LocalDate

/**
 * One cell of a month grid.
 */
data class CalendarDay(val date: LocalDate, val owner: DayOwner)
