/*
 * Shows a floating-ball menu as a single row of entries, with one icon and one label for each
 * entry. The callback supplies the entries and receives clicks. The constructor inflates the
 * layout first and then loads the entries into the grid through the inner adapter. Callers place
 * contentView on screen and call updateLayout whenever the ball changes side, which flips the
 * entry order and the row alignment.
 */
package cn.evmevex.eyuancomm.impl.channel.huawei.floatview

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils

/**
 * context is used for inflating views and looking up resources by name; callback supplies the
 * entries and handles clicks.
 */
class FloatBallMenu(val context: Context, private val callback: FloatingBallMenuCallback) {
    // 浮标数据集合
    private var items: MutableList<FloatBallMenuItem> = mutableListOf()
    private lateinit var menuView: GridView
    private lateinit var containerLayout: LinearLayout
    lateinit var contentView: View

    /**
     * True while items is in the reverse of callback order; updateLayout checks it so the list is
     * reversed at most once per side.
     */
    private var isReversed = false

    data class FloatBallMenuItem(
        val type: FloatFeature
    )

    /**
     * @description 回调接口
     */
    interface FloatingBallMenuCallback {
        /**
         * During construction this runs twice: initViews uses it to size the grid and refreshMenu
         * uses it to load the entries.
         */
        fun onInitMenuData(): List<FloatBallMenuItem>
        fun onMenuItemClick(item: FloatBallMenuItem, pos: Int)

        fun onDismissMenu()
    }

    /**
     * 刷新控件
     * */
    private fun refreshMenu() {
        // The adapter receives this same list object, so the in-place reversal in updateLayout
        // also changes the adapter's order.
        items = callback.onInitMenuData().toMutableList()
        // One column per entry keeps all entries in one row.
        menuView.numColumns = items.size
        menuView.adapter = FloatingBallMenuAdapter(context, items)
    }

    /**
     * 初始化UI
     * */
    private fun initViews() {
        val layoutInflater = LayoutInflater.from(context)
        contentView = layoutInflater.inflate(
            ResUtils.getResId(context, "yyxx_float_ball_menu", "layout"),
            null
        )
        containerLayout = contentView.findViewById(
            ResUtils.getResId(
                context,
                "yyxx_ll_container",
                "id"
            )
        )
        containerLayout.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        menuView =
            contentView.findViewById(ResUtils.getResId(context, "yyxx_gv_menu", "id"))
        // The width is 48 dp for each entry from a separate onInitMenuData call; for example,
        // three entries give 144 dp, converted to pixels.
        val menuParams = LinearLayout.LayoutParams(
            DensityUtils.dip2px(context, 48 * callback.onInitMenuData().size.toFloat()),
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        menuParams.marginEnd = DensityUtils.dip2px(context, 2.5f)
        menuView.layoutParams = menuParams
    }

    /**
     * When true, this restores callback order and right-aligns the row; when false, it reverses
     * the order and left-aligns the row.
     */
    fun updateLayout(isLeftLocation: Boolean) {
        menuView.bringToFront()
        if (isLeftLocation) {
            if (isReversed) {
                this.items.reverse()
                this.isReversed = false
            }
            containerLayout.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        } else {
            // Reverses only from callback order, so repeated calls keep the list reversed.
            if (!isReversed) {
                this.items.reverse()
                this.isReversed = true
            }
            containerLayout.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        }
    }

    /**
     * initViews must run first because refreshMenu writes to menuView, which is a lateinit field
     * assigned there.
     */
    init {
        initViews()
        refreshMenu()
    }

    /*内部适配器*/
    private inner class FloatingBallMenuAdapter(
        val context: Context,
        val items: MutableList<FloatBallMenuItem>
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(
            position: Int,
            convertView: View?,
            viewGroup: ViewGroup?
        ): View {
            val item = items[position]
            val itemView: View = View.inflate(
                context,
                ResUtils.getResId(context, "yyxx_float_ball_item", "layout"),
                null
            )
            val imageView: ImageView =
                itemView.findViewById(ResUtils.getResId(context, "yyxx_iv_icon", "id"))
            val textView: TextView =
                itemView.findViewById(ResUtils.getResId(context, "yyxx_tv_desc", "id"))
            // A value of 2 selects the first label of each pair below; any other value gets the
            // second label.
            val langEnv = ParamsUtils.getLangEnv(context)
            when (item.type) {
                FloatFeature.FEATURE_SWITCH -> {
                    imageView.setBackgroundResource(
                        ResUtils.getResId(
                            context,
                            "yyxx_float_switch_img",
                            "drawable"
                        )
                    )
                    if (langEnv == 2) {
                        textView.text = "Đổi"
                    } else {
                        textView.text = "切換賬號"
                    }
                }
                FloatFeature.FEATURE_LINK -> {
                    imageView.setBackgroundResource(
                        ResUtils.getResId(
                            context,
                            "yyxx_float_link_img",
                            "drawable"
                        )
                    )
                    if (langEnv == 2) {
                        textView.text = "Liên Kết"
                    } else {
                        textView.text = "賬號關聯"
                    }
                }
                FloatFeature.FEATURE_CLOSE -> {
                    imageView.setBackgroundResource(
                        ResUtils.getResId(
                            context,
                            "yyxx_float_close_img",
                            "drawable"
                        )
                    )
                    if (langEnv == 2) {
                        textView.text = "Ẩn"
                    } else {
                        textView.text = "隱藏"
                    }
                }
                else -> {
                }
            }
            // Disables the view for 1000 ms after a click, so quick repeated taps reach
            // onMenuItemClick only once per second.
            itemView.setOnClickListener {
                itemView.isClickable = false;
                this@FloatBallMenu.callback.onMenuItemClick(item, position)
                itemView.postDelayed(
                    {
                        itemView.isClickable = true;
                    }, 1000
                )
            }
            return itemView
        }
    }
}
