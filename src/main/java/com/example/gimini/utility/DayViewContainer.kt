package com.example.gimini.utility

import android.view.View
import android.widget.TextView
import com.example.gimini.R
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.ui.ViewContainer

/**
 * One day cell of the agenda calendar (layout calendar_day_layout): the day number and a row of
 * three event markers.
 */
class DayViewContainer(view: View) : ViewContainer(view) {
    val textView: TextView = view.findViewById(R.id.calendar_day_text)
    val eventLayout: View = view.findViewById(R.id.calendar_day_event_layout)
    val eventView1: View = view.findViewById(R.id.calendar_day_event_1)
    val eventView2: View = view.findViewById(R.id.calendar_day_event_2)
    val eventView3: View = view.findViewById(R.id.calendar_day_event_3)
    lateinit var day: CalendarDay
}
