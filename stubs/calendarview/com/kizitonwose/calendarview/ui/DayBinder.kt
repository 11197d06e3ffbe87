// Stand-in for the calendar library com.kizitonwose.calendarview (1.0.x API), which no registry
// serves: only the members the app calls, written from its callers.
package com.kizitonwose.calendarview.ui

import android.view.View
import com.kizitonwose.calendarview.model.CalendarDay

/**
 * Creates the container of a day cell view and fills it for a given day.
 */
interface DayBinder<T : ViewContainer> {
    fun create(view: View): T
    fun bind(container: T, day: CalendarDay)
}
