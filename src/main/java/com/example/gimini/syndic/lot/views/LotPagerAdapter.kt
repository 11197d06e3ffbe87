/*
 * Holds the fragment pages and their titles for a ViewPager and hands back the stored instances by
 * position.
 */
package com.example.gimini.syndic.lot.views

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Only the current page is resumed. Pages keep the order they were added in.
 */
class LotPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
    /**
     * lotList and titleList stay index-aligned because only addFragmentPage and
     * removeAllFragmentPage change them, and each changes both together.
     */
    private val lotList: MutableList<Fragment> = mutableListOf()
    private val titleList: MutableList<String> = mutableListOf()

    override fun getItem(position: Int): Fragment {
        return lotList[position]
    }

    override fun getCount(): Int {
        return lotList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titleList[position]
    }

    fun addFragmentPage(fragment: Fragment, title: String){
        lotList.add(fragment)
        titleList.add(title)
    }

    fun removeAllFragmentPage(){
        lotList.clear()
        titleList.clear()
    }

}
