/*
 * Compound input view: it inflates a layout holding an EditText, optional left and right icons,
 * and a marker view that is visible only while the EditText has focus. Every constructor ends in
 * initViews, which finds each child by resource name and hides the marker and both icons. It also
 * registers this view as the EditText's focus listener, so onFocusChange toggles the marker.
 * Callers reach the children through the read-only properties to set icons, hints and input types.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import cn.evmevex.support.ResUtils

class EventEditText: LinearLayout, View.OnFocusChangeListener {

    /**
     * Editext获焦时显示的view
     */
    lateinit var focusView: View
        private set

    /**
     * Editext左侧图标
     */
    lateinit var leftImageView: ImageView
        private set

    /**
     * Editext右侧图标
     */
    lateinit var rightImageView: ImageView
        private set

    /**
     * Edittext
     */
    lateinit var editText: EditText
        private set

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
     * Uses GONE rather than INVISIBLE, so the marker takes no layout space while the field is
     * unfocused.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus){
            focusView.visibility = View.VISIBLE
        }else {
            focusView.visibility = View.GONE
        }
    }

    private fun initViews(context: Context){
        LayoutInflater.from(context)
            .inflate(ResUtils.getResId(context, "yyxx_event_edit_text_0","layout"), this)
        focusView = findViewById(ResUtils.getResId(context, "yyxx_eet_focus_view","id"))
        focusView.visibility = View.GONE
        leftImageView = findViewById(ResUtils.getResId(context, "yyxx_eet_iv_left","id"))
        leftImageView.visibility = View.GONE
        editText = findViewById(ResUtils.getResId(context, "yyxx_eet_input","id"))
        editText.onFocusChangeListener = this
        rightImageView = findViewById(ResUtils.getResId(context, "yyxx_eet_iv_right", "id"))
        rightImageView.visibility = View.GONE

    }

}
