// Stand-in for the calendar library com.kizitonwose.calendarview (1.0.x API), which no registry
// serves: only the members the app calls, written from its callers.
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * A horizontally paged list of month grids. Each grid holds rows of seven day cells, inflated
 * from the layout given by the attribute cv_dayViewResource and filled through dayBinder.
 * monthScrollListener hears of the month shown after setup and after each scroll.
 */
class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            notifyCalendarChanged()
        }

    var monthScrollListener: ((CalendarMonth) -> Unit)? = null

    private val dayViewResource: Int
    private var startMonth: YearMonth = YearMonth.now()
    private var monthCount = 0
    private var firstDayOfWeek: DayOfWeek = DayOfWeek.MONDAY
    private var reportedMonth: YearMonth? = null

    init {
        val attrId = context.resources.getIdentifier("cv_dayViewResource", "attr", context.packageName)
        val array = context.obtainStyledAttributes(attrs, intArrayOf(attrId), defStyleAttr, 0)
        dayViewResource = array.getResourceId(0, 0)
        array.recycle()
        if (dayViewResource == 0) throw IllegalStateException("'dayViewResource' attribute not provided.")

        // This stub always lays the months out horizontally and snaps one month per page. The
        // library instead takes orientation and scrolling from the cv_orientation and
        // cv_scrollMode attributes, which the lookup above never reads.
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) notifyMonthScrolled()
            }
        })
    }

    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        this.startMonth = startMonth
        this.monthCount = ChronoUnit.MONTHS.between(startMonth, endMonth).toInt() + 1
        this.firstDayOfWeek = firstDayOfWeek
        reportedMonth = null
        adapter = MonthAdapter()
    }

    fun scrollToMonth(month: YearMonth) {
        val position = indexOf(month)
        if (position in 0 until monthCount) {
            scrollToPosition(position)
            post { notifyMonthScrolled() }
        }
    }

    /**
     * Redraws the grid that shows this date for this owner: a leading day belongs to the next
     * month's grid, a trailing day to the previous month's.
     */
    fun notifyDateChanged(date: LocalDate, owner: DayOwner = DayOwner.THIS_MONTH) {
        val month = when (owner) {
            DayOwner.PREVIOUS_MONTH -> YearMonth.from(date).plusMonths(1)
            DayOwner.THIS_MONTH -> YearMonth.from(date)
            DayOwner.NEXT_MONTH -> YearMonth.from(date).minusMonths(1)
        }
        val position = indexOf(month)
        if (position in 0 until monthCount) adapter?.notifyItemChanged(position)
    }

    fun notifyCalendarChanged() {
        adapter?.notifyDataSetChanged()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        notifyMonthScrolled()
    }

    private fun indexOf(month: YearMonth) = ChronoUnit.MONTHS.between(startMonth, month).toInt()

    /** The month shown (the first one wholly visible, else the first partly visible), or null before layout. */
    fun findFirstVisibleMonth(): CalendarMonth? = firstVisibleMonth()?.let { calendarMonth(it) }

    private fun firstVisibleMonth(): YearMonth? {
        val manager = layoutManager as? LinearLayoutManager ?: return null
        var position = manager.findFirstCompletelyVisibleItemPosition()
        if (position == NO_POSITION) position = manager.findFirstVisibleItemPosition()
        if (position == NO_POSITION || position >= monthCount) return null
        return startMonth.plusMonths(position.toLong())
    }

    /** Each layout asks for the month shown; its grid is built only when the month changed. */
    private fun notifyMonthScrolled() {
        val month = firstVisibleMonth() ?: return
        if (month != reportedMonth) {
            reportedMonth = month
            monthScrollListener?.invoke(calendarMonth(month))
        }
    }

    /**
     * Rows from the week holding the 1st to the week holding the last day, each of seven days.
     */
    private fun calendarMonth(month: YearMonth): CalendarMonth {
        val first = month.atDay(1)
        var date = first.minusDays(((first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7).toLong())
        val weeks = ArrayList<List<CalendarDay>>()
        while (YearMonth.from(date) <= month) {
            val week = ArrayList<CalendarDay>()
            repeat(7) {
                val dayMonth = YearMonth.from(date)
                val owner = when {
                    dayMonth < month -> DayOwner.PREVIOUS_MONTH
                    dayMonth > month -> DayOwner.NEXT_MONTH
                    else -> DayOwner.THIS_MONTH
                }
                week.add(CalendarDay(date, owner))
                date = date.plusDays(1)
            }
            weeks.add(week)
        }
        return CalendarMonth(month, weeks)
    }

    private class MonthHolder(val grid: LinearLayout) : ViewHolder(grid)

    private inner class MonthAdapter : Adapter<MonthHolder>() {

        override fun getItemCount() = monthCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
            val grid = LinearLayout(parent.context)
            grid.orientation = LinearLayout.VERTICAL
            grid.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            return MonthHolder(grid)
        }

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            val binder = dayBinder as DayBinder<ViewContainer>? ?: return
            val weeks = calendarMonth(startMonth.plusMonths(position.toLong())).weekDays
            val grid = holder.grid
            while (grid.childCount < weeks.size) {
                val row = LinearLayout(grid.context)
                row.orientation = LinearLayout.HORIZONTAL
                repeat(7) {
                    val cell = LayoutInflater.from(grid.context).inflate(dayViewResource, row, false)
                    cell.layoutParams = LinearLayout.LayoutParams(0, cell.layoutParams.height, 1f)
                    cell.tag = binder.create(cell)
                    row.addView(cell)
                }
                grid.addView(row, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            for (index in 0 until grid.childCount) {
                val row = grid.getChildAt(index) as LinearLayout
                row.visibility = if (index < weeks.size) VISIBLE else GONE
                if (index >= weeks.size) continue
                for (column in 0 until 7) {
                    val cell = row.getChildAt(column)
                    var container = cell.tag as? ViewContainer
                    if (container == null) {
                        container = binder.create(cell)
                        cell.tag = container
                    }
                    binder.bind(container, weeks[index][column])
                }
            }
        }
    }
}
