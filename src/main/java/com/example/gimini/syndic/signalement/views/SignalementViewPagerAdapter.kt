/*
 * Supplies a ViewPager with fragments and titles kept in two parallel lists, so position N maps to
 * the Nth fragment and the Nth title. The page count comes from the fragment list alone. Only the
 * visible fragment is resumed, as set by the behavior flag passed to FragmentPagerAdapter.
 */
package com.example.gimini.syndic.signalement.views

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SignalementViewPagerAdapter(supportFragmentManager: FragmentManager) : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()

    override fun getCount() = mFragmentList.size

    override fun getItem(position: Int) = mFragmentList[position]

    override fun getPageTitle(position: Int) = mFragmentTitleList[position]

    /**
     * Both lists are appended in one call so they keep the same length; pages should be added
     * before the pager first reads the adapter.
     */
    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }
}
