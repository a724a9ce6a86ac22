/*
 * A compound input row that inflates a layout, looked up by name, into this LinearLayout and shows
 * a focus marker only while its inner EditText has focus. Every constructor ends in initViews, so
 * the four lateinit views are set before the object is used. Both icons start hidden, and nothing
 * here makes them visible again.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import cn.evmevex.support.ResUtils

class EventEditText : LinearLayout, View.OnFocusChangeListener {
    lateinit var focusView: View
    lateinit var leftImageView: ImageView
    lateinit var rightImageView: ImageView
    lateinit var editText: EditText
    /**
     * Delegates with a null attribute set and defStyleAttr 0.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews(context)
    }

    /**
     * Registered only on the inner EditText, so this follows that field's focus, not the row's.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            focusView.visibility = VISIBLE
        } else {
            focusView.visibility = GONE
        }
    }

    //初始化视图
    private fun initViews(context: Context) {
        LayoutInflater.from(context)
            .inflate(ResUtils.getResId(context, "yyxx_event_edit_text_magic", "layout"), this)
        //焦点视图
        focusView = findViewById(ResUtils.getResId(context, "yyxx_eet_focus_view", "id"))
        // Hidden at start to match the unfocused field.
        focusView.visibility = GONE
        //左边图标
        leftImageView = findViewById(ResUtils.getResId(context, "yyxx_eet_iv_left", "id"))
        leftImageView.visibility = GONE
        //输入框
        editText = findViewById<EditText>(ResUtils.getResId(context, "yyxx_eet_input", "id")).apply {
            onFocusChangeListener = this@EventEditText
        }
        //右边图标
        rightImageView = findViewById(ResUtils.getResId(context, "yyxx_eet_iv_right", "id"))
        rightImageView.visibility = GONE
    }
}
