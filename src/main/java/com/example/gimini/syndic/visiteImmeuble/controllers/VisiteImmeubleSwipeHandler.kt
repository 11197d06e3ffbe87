/*
 * Deletes items from the visit's recycler list on swipe: a photo row removes only that photo,
 * while a section header removes its whole point through removePointAt.
 */
package com.example.gimini.syndic.visiteImmeuble.controllers

import androidx.recyclerview.widget.RecyclerView

import com.example.gimini.syndic.visiteImmeuble.views.VisiteImmeubleSectionAdapter
import com.example.gimini.utility.SwipeToDeleteCallback

class VisiteImmeubleSwipeHandler(private val activity: VisiteImmeubleActivity) :
    SwipeToDeleteCallback(activity, true) {

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val adapter = activity.recyclerView.adapter as VisiteImmeubleSectionAdapter

        // Other holder types are ignored, so swiping them removes nothing.
        if (viewHolder is VisiteImmeubleSectionAdapter.ViewHolderRowPhoto) {
            adapter.removeAt(viewHolder.adapterPosition)
        } else if (viewHolder is VisiteImmeubleSectionAdapter.ViewHolderHeader) {
            adapter.removePointAt(viewHolder.adapterPosition)
        }
    }
}
