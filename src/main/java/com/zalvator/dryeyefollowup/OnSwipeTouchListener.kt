/*
 * Turns touch events into left or right swipe callbacks through a GestureDetector. Subclasses
 * override onSwipeLeft and onSwipeRight, and every event still passes on to the view.
 */
package com.zalvator.dryeyefollowup

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Calls onSwipeLeft or onSwipeRight for a clear horizontal fling. The touch is never consumed, so
 * the view underneath (a ScrollView) still scrolls vertically.
 */
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener
{
    private val swipeDistance = 100
    private val swipeVelocity = 100

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean
        {
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y
            // A fling counts only when it is more horizontal than vertical, covers at least 100 px
            // sideways and moves at least 100 px/s sideways. For example, dx -150, dy 40 and
            // velocityX -800 is a left swipe.
            if (abs(diffX) <= abs(diffY) || abs(diffX) < swipeDistance || abs(velocityX) < swipeVelocity) return false
            if (diffX < 0) onSwipeLeft() else onSwipeRight()
            return true
        }
    })

    override fun onTouch(view: View, event: MotionEvent): Boolean
    {
        gestureDetector.onTouchEvent(event)
        return false
    }

    open fun onSwipeLeft() { }

    open fun onSwipeRight() { }
}
