/*
 * Feeds a view pager from two parallel lists that hold page fragments and their titles.
 */
package com.example.gimini.syndic.demande.views

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class DemandePagerAdapter : FragmentStatePagerAdapter {

    private val demandeList: MutableList<Fragment> = ArrayList()
    private val titleList: MutableList<String> = ArrayList()

    /**
     * With this behavior, only the page on screen is moved to the resumed state.
     */
    constructor(fragmentManager: FragmentManager) : super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

    override fun getItem(position: Int): Fragment {
        return demandeList[position]
    }

    override fun getCount(): Int {
        return demandeList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }

    /**
     * Adding to and clearing both lists together keeps titles aligned with fragments by index.
     */
    fun addFragmentPage(fragment: Fragment, title: String) {
        demandeList.add(fragment)
        titleList.add(title)
    }

    fun removeAllFragmentPage() {
        demandeList.clear()
        titleList.clear()
    }
}
