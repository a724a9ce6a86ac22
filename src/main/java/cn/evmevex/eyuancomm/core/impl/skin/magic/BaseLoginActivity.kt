/*
 * Base activity for the login screens: it re-applies immersive mode on every resume and hides the
 * soft keyboard when a press lands outside the focused EditText. It also swaps fragments inside
 * the view whose id a subclass stores in containerId. switchFragment hides the fragment under
 * currentTag and shows or adds the one for the new tag in one transaction, so containerId must be
 * set and the layout inflated before the first call.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import java.util.LinkedList

open class BaseLoginActivity : FragmentActivity() {
    //Fragment切换队列
    private var tagStack: LinkedList<String> = LinkedList()

    //当前正在显示的Fragment的Tag
    private var currentTag: String = ""

    /**
     * Id of the view new fragments are added to; it stays 0 until a subclass assigns it.
     */
    protected var containerId = 0

    /**
     * 沉浸式模式
     */
    protected fun applyImmersiveMode() {
        val uiOptions = window.decorView.systemUiVisibility
        val newUiOptions: Int = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // OR-ing in IMMERSIVE_STICKY changes the value only when that bit is missing, so the
        // hide-navigation and fullscreen flags are added only then; once the bit is on, later
        // calls do nothing.
        if (newUiOptions != uiOptions) {
            window.decorView.systemUiVisibility = newUiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        //点击空白区域隐藏软键盘
        if (ev.action == MotionEvent.ACTION_DOWN){
            val view: View? = currentFocus
            // This returns true only for an EditText, so the view!! below never sees null.
            if (isTouchOutsideEditText(view,ev)){
                //隐藏软键盘
                val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view!!.windowToken,0)
            }
            // Down events still go through the normal dispatch after the keyboard check. Other
            // actions go straight to the window and fall back to onTouchEvent when it leaves them
            // unhandled.
            return super.dispatchTouchEvent(ev)
        }
        if (window.superDispatchTouchEvent(ev)) {
            return true
        }
        return onTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveMode()
    }

    /**
     *
     * @param  fragment Fragment
     * @param  tag       Fragment的Tag
     * @param  bundle   消息
     */
    fun switchFragment(fragment: Fragment, tag:String, bundle: Bundle? = null){
        if (tagStack.contains(tag)){
            if (tagStack.size > 1 && tagStack.last != tag){
                tagStack.removeLast()
            }
        } else {
            tagStack.add(tag)
        }
        if (bundle != null){
            fragment.arguments = bundle
        }
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        val currentFragment: Fragment? = supportFragmentManager.findFragmentByTag(currentTag)
        if (currentFragment != null && tag != currentTag){
            currentFragment.onPause()
            transaction.hide(currentFragment)
        }
        //在当前的对象查找资源是否存在
        val targetFragment: Fragment? = supportFragmentManager.findFragmentByTag(tag)
        // An existing fragment with this tag is shown and the passed instance is not added; only
        // an unknown tag adds the given fragment.
        if (targetFragment == null){
            //不存在，新增
            transaction.add(containerId, fragment, tag)
        } else {
            targetFragment.onResume()
            transaction.show(targetFragment)
        }
        currentTag = tag
        transaction.commitAllowingStateLoss()
    }

    protected fun isTouchOutsideEditText(view: View?, event: MotionEvent):Boolean{
        if (view is EditText){
            val location: IntArray = intArrayOf(0,0)
            view.getLocationInWindow(location)
            val left: Int = location[0]
            val top: Int = location[1]
            val bottom : Int = top + view.height
            val right : Int = left + view.width
            // Edges count as outside because every test is strict: with left 100 and width 200, an
            // x of 300 is outside. A view that is not an EditText gives false.
            return !( event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return false
    }
}
