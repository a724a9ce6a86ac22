/*
 * Builds a password-recovery dialog with a phone page and an email page, shown in a ViewPager and
 * kept in step with a two-button RadioGroup. The constructor inflates the layout and both page
 * containers, finds each view by resource name through ResUtils, fills the area-code dropdown and
 * wires the listeners. The inputs and confirm buttons are public so other code can read them and
 * attach actions. Checking a tab moves the pager, and turning a page checks the matching tab, so
 * either path leaves both showing the same page. The area dropdown is a hidden panel opened and
 * closed by the arrow, and tapping an entry writes it to tvArea and selectedArea.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.impl.skin.default_.EventEditText
import cn.evmevex.eyuancomm.core.widget.NoScrollViewPager
import cn.evmevex.support.ResUtils

/**
 * All views are built in init, so every lateinit view field is assigned before the constructor
 * returns; tapping outside the dialog does not close it.
 */
class ForgetPasswordDialog(context: Context,private val isLandscape: Boolean) : Dialog(context) {
    private lateinit var pagerAdapter: ViewsPagerAdapter
    private lateinit var tvTitle: TextView
    lateinit var ivReturn: ImageView
    private lateinit var viewPager: NoScrollViewPager
    private lateinit var rgSelector: RadioGroup
    private lateinit var btnPhone: RadioButton
    private lateinit var btnEmail: RadioButton
    lateinit var tvArea: TextView
    lateinit var ivArrow: ImageView
    private lateinit var rlAreaList: RelativeLayout
    private lateinit var llAreaList: LinearLayout
    /**
     * Drawable ids are resolved once in initViews and stay 0 until then; toggleAreaList swaps the
     * arrow between these two.
     */
    private var arrowUpRes: Int = 0
    private var arrowDownRes: Int = 0
    private lateinit var svAreaList: ScrollView
    private var phoneContainer: View? = null
    private var emailContainer: View? = null
    /**
     * Holds the codes shown in the dropdown, in display order; loadAreaCodes fills it and dismiss
     * clears it.
     */
    private val areaList: MutableList<String> = mutableListOf()
    lateinit var eetEmailAccount: EventEditText
        private set
    lateinit var eetEmail: EventEditText
        private set
    lateinit var btnEmailConfirm: Button
    lateinit var eetPhoneAccount: EventEditText
        private set
    lateinit var eetPhone: EventEditText
        private set
    lateinit var btnPhoneConfirm: Button
    /**
     * Stays empty until the user taps a dropdown row, while tvArea shows a default label, so the
     * visible text and this value can differ.
     */
    var selectedArea: String = ""
        private set

    init {
        // requestWindowFeature has to come before setContentView, which initViews calls; in the
        // reverse order Android throws.
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews(context)

    }

    /**
     * Besides closing the dialog, this clears the code list and hides the dropdown, so the panel
     * is closed when the dialog is shown again.
     */
    override fun dismiss() {
        super.dismiss()
        areaList.clear()
        rlAreaList.visibility = View.GONE
    }

    private fun initViews(context: Context) {
        val contentView =
            LayoutInflater.from(context).inflate(ResUtils.getResId(context, "yyxx_forget_pwd_dialog_0",
                "layout"), null)
        setContentView(contentView)


        // Ids are looked up by name at runtime, so a missing resource name shows up only when this
        // runs.
        viewPager = contentView.findViewById(ResUtils.getResId(context, "yyxx_vp", "id"))
        rgSelector = contentView.findViewById(ResUtils.getResId(context, "yyxx_rg_selector", "id"))
        btnPhone = contentView.findViewById(ResUtils.getResId(context, "yyxx_btn_phone", "id"))
        btnPhone.text = ResUtils.getResString(context, "yyxx_forget_pwd_tab_phone")
        btnEmail = contentView.findViewById(ResUtils.getResId(context, "yyxx_btn_email", "id"))
        btnEmail.text = ResUtils.getResString(context, "yyxx_forget_pwd_tab_email")

        tvTitle = contentView.findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_forget_pwd_title")
        ivReturn = contentView.findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        ivReturn.setOnClickListener(object : View.OnClickListener{
            // The button is disabled for 1000 ms after a tap, so repeated taps in that window are
            // ignored; postDelayed on the same view turns it back on.
            override fun onClick(v: View) {//防抖
                ivReturn.isClickable = false
                dismiss()
                ivReturn.postDelayed(object: Runnable{
                    override fun run() {
                        ivReturn.isClickable = true
                    }
                }, 1000)
            }
        }
        )

        // 初始化手机号收起部分
        phoneContainer =
            View.inflate(context, ResUtils.getResId(context, "yyxx_forget_pwd_phone_container_0",
                "layout"), null)
        arrowUpRes = ResUtils.getResId(context, "yyxx_pack_up_white_img","drawable")
        arrowDownRes = ResUtils.getResId(context, "yyxx_pack_down_white_img","drawable")
        // Both containers use the ids yyxx_eet_account and yyxx_btn_confirm; each lookup is scoped
        // to its own container, so each one finds a different view.
        eetPhoneAccount = phoneContainer!!.findViewById(ResUtils.getResId(context, "yyxx_eet_account", "id"))
        eetPhoneAccount.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_account_img",
            "drawable"))
        eetPhoneAccount.leftImageView.visibility = View.VISIBLE
        eetPhoneAccount.editText.setHint(ResUtils.getResId(context, "yyxx_hint_account", "string"))
        tvArea = phoneContainer!!.findViewById(ResUtils.getResId(context, "yyxx_tv_area", "id"))
        tvArea.text = ResUtils.getResString(context, "yyxx_tv_area_code")
        ivArrow = phoneContainer!!.findViewById(ResUtils.getResId(context, "yyxx_iv_arrow", "id"))
        ivArrow.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {//防抖
                ivArrow.isClickable = false
                toggleAreaList()
                ivArrow.postDelayed(object: Runnable{
                    override fun run() {
                        ivArrow.isClickable = true
                    }
                }, 1000)
            }
        }
        )
        
        
        
        eetPhone = phoneContainer!!.findViewById(ResUtils.getResId(context, "yyxx_eet_phone", "id"))
        eetPhone.editText.setHint(ResUtils.getResId(context, "yyxx_hint_phone", "string"))
        rlAreaList = phoneContainer!!.findViewById(ResUtils.getResId(context, "yyxx_rl_area_list", "id"))
        // The dropdown starts hidden, and only toggleAreaList or dismiss changes its visibility.
        rlAreaList.visibility = View.GONE
        llAreaList = phoneContainer!!.findViewById(ResUtils.getResId(context, "yyxx_ll_area_list", "id"))
        svAreaList = phoneContainer!!.findViewById(ResUtils.getResId(context, "yyxx_sv_area_list", "id"))
        btnPhoneConfirm = phoneContainer!!.findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        btnPhoneConfirm.text = ResUtils.getResString(context, "yyxx_tv_confirm")
        // This must run after tvArea, llAreaList and svAreaList are assigned, because
        // populateAreaList reads all three.
        loadAreaCodes(context)
        // 初始化邮箱部分
        emailContainer = View.inflate(context, ResUtils.getResId(context, "yyxx_forget_pwd_email_container_0", "layout"), null)
        eetEmailAccount = emailContainer!!.findViewById(ResUtils.getResId(context, "yyxx_eet_account", "id"))
        eetEmailAccount.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_account_img",
            "drawable"))
        eetEmailAccount.leftImageView.visibility = View.VISIBLE
        eetEmailAccount.editText.setHint(ResUtils.getResId(context, "yyxx_hint_account", "string"))
        eetEmail = emailContainer!!.findViewById(ResUtils.getResId(context, "yyxx_eet_email", "id"))
        eetEmail.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_email2_img",
            "drawable"))
        eetEmail.leftImageView.visibility = View.VISIBLE
        eetEmail.editText.setHint(ResUtils.getResId(context, "yyxx_hint_email", "string"))
        btnEmailConfirm = emailContainer!!.findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        btnEmailConfirm.text = ResUtils.getResString(context, "yyxx_tv_confirm")
        
        

        // The phone page is index 0 and the email page is index 1; onTabSelected and
        // onPageSelected both depend on this order.
        val pages = mutableListOf<View>()
        phoneContainer?.let {
            pages.add(it)
        }
        emailContainer?.let {
            pages.add(it)
        }
        pagerAdapter = ViewsPagerAdapter(pages)
        viewPager.adapter = pagerAdapter

        // This listener and onPageSelected call each other, but the loop stops because re-checking
        // a button that is already checked fires no change.
        rgSelector.setOnCheckedChangeListener { group, checkedId ->
            onTabSelected(group, checkedId)
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    btnPhone.isChecked = true
                } else {
                    btnEmail.isChecked = true
                }
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

        // The dialog opens on the phone page.
        viewPager.currentItem = 0
    }

    /**
     * Clears and rebuilds the dropdown rows from areaList, then sizes the scroll view to show at
     * most two rows. The row height is taken from tvArea's layout height, or 100 if it has no
     * params. For example, with a height of 100 and four codes, layoutHeight is 200, so two rows
     * show and the rest scroll; one code gives 100 and an empty list gives 0.
     */
    private fun populateAreaList(context: Context) {
        llAreaList.removeAllViews()
        val itemHeight=if (tvArea.layoutParams!=null) tvArea.layoutParams.height else 100
        val layoutHeight=if (areaList.size<2) {
                areaList.size * itemHeight
        } else {
            itemHeight * 2
        }
        for (s in areaList) {
            val line = View(context)
            line.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                2
            )
            line.setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            // A 2-pixel divider is added only when a row is already present, so none appears above
            // the first row.
            if (llAreaList.childCount > 0) {
                llAreaList.addView(line)
            }
            val areaItemView= LayoutInflater.from(context).inflate(ResUtils.getResId(context,
                "yyxx_area_list_item_0","layout"),null)
            areaItemView?.let {
                // This local tvArea hides the dialog's field, which is why the click handler uses
                // this@ForgetPasswordDialog to set the header label.
                val tvArea = it.findViewById<TextView>(ResUtils.getResId(context, "yyxx_tv_area","id"))
                    tvArea.gravity = Gravity.CENTER
                    tvArea.text = s
                    // Tapping a row closes the panel, copies the code to the header label and
                    // selectedArea, and ignores further taps on that row for 1000 ms.
                    it.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View) {//防抖
                            it.isClickable = false
                            toggleAreaList()
                            this@ForgetPasswordDialog.tvArea.text = s
                            selectedArea = s
                            it.postDelayed(object: Runnable{
                                override fun run() {
                                    it.isClickable = true
                                }
                            }, 1000)
                        }

                    }
                )
                it.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    itemHeight
                )
                llAreaList.addView(it, llAreaList.childCount)
            }
        }
        // The new params set only width and height, so they replace whatever params svAreaList had
        // from the layout.
        svAreaList.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            layoutHeight
        )
    }
    /**
     * Any checked id other than the phone button's goes to page 1, including -1 from a cleared
     * group.
     */
    private fun onTabSelected(group: RadioGroup?, checkedId: Int) {
        if (checkedId == btnPhone.id) {
            viewPager.currentItem = 0
        } else {
            viewPager.currentItem = 1
        }
    }

    /**
     * If initBean has no codes, or an empty list, four built-in codes are used; otherwise its
     * entries are copied in order, with duplicates kept. context!! throws on null, but the only
     * caller passes the dialog's context.
     */
    private fun loadAreaCodes(context: Context?) {
        val areaCodes = EYuanGameSdk.initBean.areaCodeList
        if (areaCodes == null || areaCodes.isEmpty()) {
            areaList.add("86")
            areaList.add("852")
            areaList.add("853")
            areaList.add("886")
        } else {
            for (s in areaCodes) {
                areaList.add(s)
            }
        }
        populateAreaList(context!!)
    }
    /**
     * A GONE panel is shown with the up arrow; any other state, VISIBLE or INVISIBLE, is hidden
     * with the down arrow.
     */
    private fun toggleAreaList() {
        if (rlAreaList.visibility == View.GONE) {
            ivArrow.setImageResource(arrowUpRes)
            rlAreaList.visibility = View.VISIBLE
        } else {
            ivArrow.setImageResource(arrowDownRes)
            rlAreaList.visibility = View.GONE
        }
    }

    /**
     * Pages over a fixed list of views. instantiateItem adds the stored view itself and returns it
     * as the page key, so isViewFromObject can compare by identity and destroyItem can remove the
     * key directly as a View.
     */
    private class ViewsPagerAdapter(private val views: MutableList<View>) : PagerAdapter() {

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return views.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = views[position]
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }
}
