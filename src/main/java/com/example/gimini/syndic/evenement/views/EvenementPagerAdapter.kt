/*
 * Holds page fragments and their titles in two parallel lists that change only together, so
 * getItem and getPageTitle always index matching entries. Only the current page's fragment is
 * resumed.
 */
package com.example.gimini.syndic.evenement.views

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class EvenementPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val evenementList = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()

    override fun getItem(position: Int): Fragment {
        return evenementList[position]
    }

    override fun getCount(): Int {
        return evenementList.size
    }

    /**
     * POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so a cleared
     * and refilled list shows its new fragments.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }

    fun addFragmentPage(fragment: Fragment, title: String) {
        evenementList.add(fragment)
        titleList.add(title)
    }

    fun removeAllFragmentPage() {
        evenementList.clear()
        titleList.clear()
    }
}
