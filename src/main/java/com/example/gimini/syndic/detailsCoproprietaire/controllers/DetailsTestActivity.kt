/*
 * Drives a collapsing header screen. As the app bar scrolls, onOffsetChanged turns the scroll
 * offset into a collapse fraction and passes it to two handlers: one fades the large title block
 * out and the other fades the toolbar title in. Two visibility flags remember what was last
 * animated, so each fade runs only when a threshold is crossed. bindActivity must run before the
 * listener is registered and before any title animation, because those steps dereference the views
 * it looks up.
 */
package com.example.gimini.syndic.detailsCoproprietaire.controllers

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.example.gimini.R
import com.google.android.material.appbar.AppBarLayout

class DetailsTestActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener {

    /**
     * Collapse fraction at or above which the toolbar title fades in; with a scroll range of 600
     * px that means an offset of -540 or lower.
     */
    private val PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f
    /**
     * Collapse fraction at or above which the large title block fades out, for example at an
     * offset of -180 in a 600 px range.
     */
    private val PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f
    private val ALPHA_ANIMATIONS_DURATION          = 200L
    /**
     * Starts false to match the zero-length fade-out that onCreate applies to the title.
     */
    private var mIsTheTitleVisible              = false
    /**
     * Starts true because the title block is shown as laid out.
     */
    private var mIsTheTitleContainerVisible     = true
    private var mTitleContainer                 : LinearLayout?     = null
    private var mTitle                          : TextView?         = null
    private var mToolbar                        : Toolbar?          = null
    private var mAppBarLayout                   : AppBarLayout?     = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_test)

        bindActivity();

        mAppBarLayout?.addOnOffsetChangedListener(this)

        // A duration of 0 hides the toolbar title at once, and fillAfter keeps it at alpha 0 until
        // the first threshold crossing.
        startAlphaAnimation(mTitle!!, 0, View.INVISIBLE)

    }

    /**
     * The offset runs from 0 when the app bar is fully expanded down to minus totalScrollRange
     * when it is fully collapsed.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {

        Log.i("tag", "verticalOffset => $verticalOffset")
        Log.i("tag", "appBarLayout?.totalScrollRange => ${appBarLayout?.totalScrollRange}")

        // Show the toolbar only once the collapsed area is within one toolbar height of the top
        if (verticalOffset < 0 - (appBarLayout?.totalScrollRange ?: 0)  + (mToolbar?.height ?: 168))
            // Example: a range of 600 and a toolbar height of 150 give a limit of -450, so offsets
            // from -451 to -600 show the toolbar.
            mToolbar?.visibility = View.VISIBLE
        else
            mToolbar?.visibility = View.INVISIBLE


        // Turns the offset into a collapse fraction between 0 and 1; for example, -300 over a
        // range of 600 gives 0.5.
        val percentage = Math.abs(verticalOffset).toFloat() / (appBarLayout?.totalScrollRange ?: 0)

        handleAlphaOnTitle(percentage)
        // This runs after the offset check above, so on the call where the title flag flips, its
        // toolbar visibility write is the one that stays.
        handleToolbarTitleVisibility(percentage)
    }

    private fun bindActivity() {
        mToolbar                = findViewById(R.id.main_toolbar)
        mTitle                  = findViewById(R.id.main_textview_title)
        mTitleContainer         = findViewById(R.id.main_linearlayout_title)
        mAppBarLayout           = findViewById(R.id.main_appbar)
    }

    private fun handleToolbarTitleVisibility(percentage: Float) {
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            // The flag makes this act only when the threshold is crossed, not on every offset
            // event.
            if(!mIsTheTitleVisible) {
                startAlphaAnimation(mTitle!!, ALPHA_ANIMATIONS_DURATION, View.VISIBLE)
                mToolbar?.visibility = View.VISIBLE

                mIsTheTitleVisible = true
            }

        } else {

            if (mIsTheTitleVisible) {
                startAlphaAnimation(mTitle!!, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE)
                mToolbar?.visibility = View.INVISIBLE
                mIsTheTitleVisible = false
            }
        }
    }

    private fun handleAlphaOnTitle(percentage: Float) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if(mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer!!, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE)
                mIsTheTitleContainerVisible = false
            }

        } else {

            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer!!, ALPHA_ANIMATIONS_DURATION, View.VISIBLE)
                mIsTheTitleContainerVisible = true
            }
        }
    }

    /**
     * The visibility argument only picks the fade direction and does not set the view's visibility
     * property; fillAfter keeps the final alpha after the animation ends.
     */
    fun startAlphaAnimation(v: View, duration: Long, visibility: Int) {
        val alphaAnimation = if (visibility == View.VISIBLE)
            AlphaAnimation(0f, 1f)
        else
            AlphaAnimation(1f, 0f)

        alphaAnimation.duration = duration
        alphaAnimation.fillAfter = true
        v.startAnimation(alphaAnimation)
    }


}
