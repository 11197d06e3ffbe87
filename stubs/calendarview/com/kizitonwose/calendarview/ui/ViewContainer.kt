// Stand-in for the calendar library com.kizitonwose.calendarview (1.0.x API), which no registry
// serves: only the members the app calls, written from its callers.
package com.kizitonwose.calendarview.ui

import android.view.View

/**
 * Holds the views of one day cell, created once per cell by DayBinder.create.
 */
open class ViewContainer(val view: View)
