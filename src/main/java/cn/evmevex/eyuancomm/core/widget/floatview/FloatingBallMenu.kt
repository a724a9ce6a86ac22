/*
 * Builds the menu that opens beside a floating ball. It inflates a layout chosen by suffix, sizes
 * a one-row grid at 48dp per entry, and fills the grid from the callback's item list. The init
 * block must run initViews before populateMenu, because populateMenu writes to the grid that
 * initViews looks up. Each grid cell takes a bundled drawable and label chosen by feature type, or
 * a cached bitmap keyed by the MD5 of its icon URL. Taps go back to the callback, and the charge
 * cell also moves the sale badge, whose position depends on the alignment set by setRightAligned.
 */
package cn.evmevex.eyuancomm.core.widget.floatview

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.evmevex.eyuancomm.core.entity.FloatFeature
import cn.evmevex.eyuancomm.core.entity.FloatFeature.FEATURE_CHARGE
import cn.evmevex.eyuancomm.core.entity.FloatFeature.FEATURE_EMAIL
import cn.evmevex.eyuancomm.core.entity.FloatFeature.FEATURE_GIF
import cn.evmevex.eyuancomm.core.entity.FloatFeature.FEATURE_GM
import cn.evmevex.eyuancomm.core.entity.FloatFeature.FEATURE_INVITE
import cn.evmevex.eyuancomm.core.entity.FloatFeature.FEATURE_LOGOUT
import cn.evmevex.eyuancomm.core.entity.FloatFeature.FEATURE_MEMBER
import cn.evmevex.eyuancomm.core.utils.CacheBitmapLoader
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.encryption.Md5Utils

/**
 * The suffix is added only to layout and drawable names, not to view ids or string names, so every
 * variant layout must keep the same ids.
 */
class FloatingBallMenu(private val context: Context, private val callback: MenuCallback, val suffix: String) {
    lateinit var contentView: View
    private lateinit var containerLayout: LinearLayout
    private lateinit var menuView: GridView
    lateinit var saleIcon: ImageView
    /**
     * Starts empty and is replaced by populateMenu during construction.
     */
    private var menuItems: List<MenuItem> = ArrayList()
    /**
     * Defaults to true to match the right gravity set in initViews; getView reads it each time it
     * builds the charge cell to place the sale badge.
     */
    private var rightAligned = true
    private fun populateMenu() {
        menuItems = callback.menuItems
        // One column per item keeps every entry in a single row, so 4 items give 4 columns.
        menuView.numColumns = menuItems.size
        menuView.adapter = MenuAdapter(context, menuItems)
    }

    private fun initViews() {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with a null parent, so the root's XML layout params are not applied; whoever
        // shows the menu must attach contentView.
        contentView = layoutInflater.inflate(ResUtils.getResId(context, "yyxx_floating_ball_menu" + suffix, "layout"), null)
        containerLayout =
            contentView.findViewById(
                ResUtils.getResId(
                    context,
                    "yyxx_ll_container",
                    "id"
                )
            )
        // CENTER_VERTICAL and RIGHT are separate bits, so adding them gives the same value as
        // OR-ing them.
        containerLayout.gravity = Gravity.CENTER_VERTICAL + Gravity.RIGHT
        menuView = contentView.findViewById(
            ResUtils.getResId(
                context,
                "yyxx_gv_menu",
                "id"
            )
        )
        saleIcon = contentView.findViewById(ResUtils.getResId(context, "iv_sale", "id"))
        // The callback's list is read again here, separately from populateMenu. Each item gets
        // 48dp, so 4 items make 192dp, converted to pixels.
        val menuWidth: Int = DensityUtils.dip2px(context, 48 * callback.menuItems.size.toFloat())
        val params = LinearLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Leaves a 2.5dp gap at the end side of the grid.
        params.setMarginEnd(DensityUtils.dip2px(context, 2.5f))
        menuView.layoutParams = params
    }

    fun setRightAligned(rightAligned: Boolean) {
        // Moves the grid to the end of its parent's child order so it draws above its siblings.
        menuView.bringToFront()
        this.rightAligned = rightAligned
        // Only the container gravity changes here; cells already built keep their badge position
        // until getView runs again.
        if (rightAligned) {
            containerLayout.gravity = Gravity.CENTER_VERTICAL + Gravity.RIGHT
        } else {
            containerLayout.gravity = Gravity.CENTER_VERTICAL + Gravity.LEFT
        }
    }

    /**
     * An empty iconUrl means the bundled drawable for the type is used; url is carried to the
     * click callback but not read in this class.
     */
    data class MenuItem(val type: FloatFeature, val iconUrl: String, val url: String)

    /**
     * menuItems is read twice during construction, once for the grid width and once for the
     * columns and adapter; onItemClick receives each tap.
     */
    interface MenuCallback {
        fun onItemClick(item: MenuItem, position: Int)
        val menuItems: List<MenuItem>
    }

    private inner class MenuAdapter(private val context: Context, private val items: List<MenuItem>) : BaseAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * convertView is ignored, so every call inflates a new cell from the suffix layout.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = items[position]
            val view = View.inflate(
                context,
                ResUtils.getResId(
                    context,
                    "yyxx_floating_ball_item" + suffix,
                    "layout"
                ), null
            )
            val icon = view.findViewById<ImageView>(ResUtils.getResId(context, "yyxx_iv_icon", "id"))
            val desc = view.findViewById<TextView>(ResUtils.getResId(context, "yyxx_tv_desc", "id"))
            // Every listed feature follows the same pattern: a bundled drawable when iconUrl is
            // empty, otherwise the cached bitmap. Any other type leaves the cell's icon and text
            // as the layout defines them.
            when (item.type) {
                FEATURE_EMAIL -> {
                    // TextUtils.isEmpty treats both null and "" as empty.
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        icon.setImageResource(ResUtils.getResId(context, "yyxx_float_email_img" + suffix, "drawable"))
                    } else {
                        // The MD5 of the URL is the cache key; the !! throws if the encoder
                        // returns null.
                        val md5 = Md5Utils.encodeByMD5(item.iconUrl)
                        icon.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(context, md5!!))
                    }
                    desc.text = ResUtils.getResString(context, "yyxx_tv_float_email_desc")
                }

                FEATURE_CHARGE -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        icon.setImageResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_charge_img" + suffix,
                                "drawable"
                            )
                        )
                    } else {
                        val md5 = Md5Utils.encodeByMD5(item.iconUrl)
                        icon.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(context, md5!!))
                    }
                    desc.text = ResUtils.getResString(context, "yyxx_tv_float_charge_desc")
                    // Right-aligned, the badge sits at the charge cell's right edge: at position 1
                    // that is 48 × 2 = 96dp. Left-aligned, it sits at the cell's left edge, 48dp.
                    saleIcon.x = if (rightAligned) {
                        DensityUtils.dip2px(context, 48 * (position + 1).toFloat()).toFloat()
                    } else {
                        DensityUtils.dip2px(context, 48 * position.toFloat()).toFloat()
                    }
                }

                FEATURE_MEMBER -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        icon.setImageResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_member_img" + suffix,
                                "drawable"
                            )
                        )
                    } else {
                        val md5 = Md5Utils.encodeByMD5(item.iconUrl)
                        icon.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(context, md5!!))
                    }
                    desc.text = ResUtils.getResString(context, "yyxx_tv_float_member_desc")
                }

                FEATURE_INVITE -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        icon.setImageResource(ResUtils.getResId(context, "yyxx_float_invite_img" + suffix, "drawable"))
                    } else {
                        val md5 = Md5Utils.encodeByMD5(item.iconUrl)
                        icon.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(context, md5!!))
                    }
                    desc.text = ResUtils.getResString(context, "yyxx_tv_float_invite_desc")
                }

                FEATURE_GM -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        icon.setImageResource(ResUtils.getResId(context, "yyxx_float_gm_img" + suffix, "drawable"))
                    } else {
                        val md5 = Md5Utils.encodeByMD5(item.iconUrl)
                        icon.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(context, md5!!))
                    }
                    desc.text = ResUtils.getResString(context, "yyxx_tv_float_gm_desc")
                }

                FEATURE_GIF -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        icon.setImageResource(ResUtils.getResId(context, "yyxx_float_gif_img" + suffix, "drawable"))
                    } else {
                        val md5 = Md5Utils.encodeByMD5(item.iconUrl)
                        icon.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(context, md5!!))
                    }
                    desc.text = ResUtils.getResString(context, "yyxx_tv_float_gif_desc")
                }

                // The logout type reuses the "switch" drawable and string names.
                FEATURE_LOGOUT -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        icon.setImageResource(ResUtils.getResId(context, "yyxx_float_switch_img" + suffix, "drawable"))
                    } else {
                        val md5 = Md5Utils.encodeByMD5(item.iconUrl)
                        icon.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(context, md5!!))
                    }
                    desc.text = ResUtils.getResString(context, "yyxx_tv_float_switch_desc")
                }

                else -> {}
            }
            // The outer menu is passed in so the listener can reach its callback; clicks are
            // locked for 1000 ms.
            view.setOnClickListener(ItemClickListener(view, 1000, this@FloatingBallMenu, item, position))
            return view
        }

        // Disables the item while the click is handled and re-enables it after the delay
        private inner class ItemClickListener(
            private val itemView: View,
            private val delay: Long,
            private val menu: FloatingBallMenu,
            private val item: MenuItem,
            private val position: Int
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // A non-clickable view does not run its click listener, so repeat taps are dropped
                // until the delayed runnable restores it.
                itemView.isClickable = false
                menu.callback.onItemClick(item, position)
                // The runnable is posted through the view, so it runs on the view's UI thread
                // after the delay.
                itemView.postDelayed(ClickEnableRunnable(itemView), delay)
            }

            private inner class ClickEnableRunnable(private val itemView: View) : Runnable {
                override fun run() {
                    itemView.isClickable = true
                }
            }
        }
    }

    /**
     * initViews must come first: populateMenu uses menuView, which initViews assigns.
     */
    init {
        initViews()
        populateMenu()
    }
}
