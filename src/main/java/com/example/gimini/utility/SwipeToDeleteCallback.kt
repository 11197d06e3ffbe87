/*
 * Paints a red strip behind a row while it is swiped left and leaves the finished swipe to the
 * subclass's onSwiped; rows can never be dragged to a new place. When keepEditableRows is set,
 * getSwipeDirs searches the row's whole view tree and turns swiping off for any row that contains
 * an EditText.
 */
package com.example.gimini.utility

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.example.gimini.R

/**
 * Swipe to the left to delete a row; subclasses only override onSwiped. With keepEditableRows, rows
 * that hold an EditText (the visit notes) cannot be swiped.
 */
abstract class SwipeToDeleteCallback(context: Context, private val keepEditableRows: Boolean = false) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Made once from the context's color and redrawn with new bounds on every frame of a swipe.
     */
    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.redError))

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning false refuses every move, so a drag never reorders the rows.
        return false
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (keepEditableRows && holdsEditText(viewHolder.itemView)) {
            // Zero directions means the row cannot be swiped at all.
            return 0
        }
        // Any other row keeps the left swipe given to the SimpleCallback constructor.
        return super.getSwipeDirs(recyclerView, viewHolder)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        // A left swipe gives a negative dX, so right + dX is where the strip begins; with right
        // 1080 and dX -200 it spans 880 to 1080, and it is empty while dX is 0.
        background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        background.draw(c)
        // Called after the background is drawn, so the shifted row is painted over the red strip.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * Depth-first search that returns at the first EditText found at any depth, and false for a
     * leaf that is not one.
     */
    private fun holdsEditText(view: View): Boolean {
        if (view is EditText) {
            return true
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (holdsEditText(view.getChildAt(i))) {
                    return true
                }
            }
        }
        return false
    }
}
