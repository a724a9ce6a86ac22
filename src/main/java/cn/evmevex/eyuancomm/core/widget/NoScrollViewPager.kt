/*
 * A ViewPager that ignores swipes: isScrollEnabled is never set to true in this class, so both
 * touch overrides return false without running the ViewPager handling, and pages change only from
 * code such as setCurrentItem.
 */
package cn.evmevex.eyuancomm.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 禁止viewpager滑动
 */
class NoScrollViewPager : ViewPager {

    private var isScrollEnabled = false // true :能滑动 false:不能滑动

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (!isScrollEnabled) {
            false
        } else
            super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (!isScrollEnabled) {
            false
        } else
            super.onTouchEvent(ev)
    }


}
