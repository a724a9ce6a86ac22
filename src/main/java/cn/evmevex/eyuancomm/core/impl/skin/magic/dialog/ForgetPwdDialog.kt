/*
 * Builds a forgot-password dialog with two pages, phone and email, held in a NoScrollViewPager and
 * switched by a RadioGroup. Two listeners keep the checked button and the current page in step.
 * All views are inflated and wired once in the constructor through ResUtils name lookups. The
 * phone page also has an area-code dropdown: the arrow opens and closes it, and clicking a row
 * writes that code into tvArea and selectedArea. Callers read the public input fields and confirm
 * buttons to attach their own handling, and each click listener here locks its view for a delay
 * before making it clickable again.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.dialog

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
import cn.evmevex.eyuancomm.core.impl.skin.magic.EventEditText
import cn.evmevex.eyuancomm.core.widget.NoScrollViewPager
import cn.evmevex.support.ResUtils

/**
 * description: 忘记密码的弹窗
 */
class ForgetPwdDialog(context: Context, private val isLandscape: Boolean) : Dialog(context) {


    /**
     * Back button; its click dismisses the dialog through DismissClickListener with a 1000 ms
     * lock.
     */
    lateinit var ivReturn: ImageView

    /**
     * Starts with a label string and later shows the picked code; its layout height also sets the
     * height of each dropdown row.
     */
    lateinit var tvArea: TextView
    lateinit var ivArrow: ImageView
    /**
     * Confirm buttons get no listener here, so the code that owns the dialog must attach one.
     */
    lateinit var btnPhoneConfirm: Button
    lateinit var btnEmailConfirm: Button

    private lateinit var phoneContainer: View
    private lateinit var emailContainer: View

    /**
     * Page 0 is the phone container and page 1 is the email container, in the order they are added
     * to pageViews.
     */
    private lateinit var viewPager: NoScrollViewPager
    // 手机找回/邮箱找回 切换选择器
    private lateinit var rgSelector: RadioGroup
    private lateinit var btnPhone: RadioButton
    private lateinit var btnEmail: RadioButton

    private lateinit var pagerAdapter: ViewPagerAdapter

    /**
     * Readable from outside but only assigned inside initViews.
     */
    lateinit var eetPhoneAccount: EventEditText
        private set
    lateinit var eetPhone: EventEditText
        private set
    private lateinit var rlAreaList: RelativeLayout
    private lateinit var llAreaList: LinearLayout
    private lateinit var svAreaList: ScrollView

    /**
     * Drawable ids stay 0 until initViews resolves them; toggleAreaList swaps ivArrow between
     * them.
     */
    private var arrowUpResId: Int = 0
    private var arrowDownResId: Int = 0
    /**
     * Stays empty until a dropdown row is clicked, even though tvArea already shows a label, so an
     * empty value means no code was chosen.
     */
    var selectedArea = ""
        private set
    /**
     * Filled once by loadAreaCodes; each entry becomes one dropdown row.
     */
    private val areaCodes = ArrayList<String>()

    lateinit var eetEmailAccount: EventEditText
        private set
    lateinit var eetEmail: EventEditText
        private set

    init {
        // 不允许通过点击对话框外部关闭对话框
        setCanceledOnTouchOutside(false)
        // A transparent window background lets the inflated layout draw its own shape without the
        // default dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 去除 Dialog title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews(context)
    }

    /**
     * Empties areaCodes and sets the dropdown to GONE after the base dismiss, so the next
     * toggleAreaList call on a reshown dialog opens the list.
     */
    override fun dismiss() {
        super.dismiss()
        // 清空区号数据
        areaCodes.clear()
        // 隐藏区号列表布局
        rlAreaList.visibility = View.GONE
    }

    /**
     * 初始化界面控件
     */
    private fun initViews(context: Context) {
        // The layout is inflated with a null parent, so root layout parameters in the XML are not
        // applied by the inflater.
        val rootView = LayoutInflater.from(context).inflate(
                ResUtils.getResId(context,"yyxx_forget_pwd_magic","layout"), null)

        setContentView(rootView)

        // Each view is found by a name that ResUtils resolves at runtime to a resource id of the
        // given type.
        viewPager = rootView.findViewById(ResUtils.getResId(context,"yyxx_vp","id"))
        rgSelector = rootView.findViewById(ResUtils.getResId(context,"yyxx_rg_selector","id"))
        btnPhone = rootView.findViewById(ResUtils.getResId(context,"yyxx_btn_phone","id"))
        btnPhone.text = ResUtils.getResString(context,"yyxx_forget_pwd_tab_phone")
        btnEmail = rootView.findViewById(ResUtils.getResId(context,"yyxx_btn_email","id"))
        btnEmail.text = ResUtils.getResString(context,"yyxx_forget_pwd_tab_email")

        ivReturn = rootView.findViewById(ResUtils.getResId(context,"yyxx_iv_return","id"))
        ivReturn.setOnClickListener(DismissClickListener(ivReturn, 1000, this))

        // 手机找回视图
        phoneContainer = View.inflate(context,
                ResUtils.getResId(context,"yyxx_forget_pwd_phone_container_magic","layout"), null)

        arrowUpResId = ResUtils.getResId(context,"yyxx_pack_up_white_img","drawable")
        arrowDownResId = ResUtils.getResId(context,"yyxx_pack_down_white_img","drawable")

        // The phone and email containers both use the ids yyxx_eet_account and yyxx_btn_confirm.
        // Each lookup is made on its own container, so the same id returns a different view per
        // page.
        eetPhoneAccount = phoneContainer.findViewById(ResUtils.getResId(context,"yyxx_eet_account","id"))
        eetPhoneAccount.leftImageView.setBackgroundResource(ResUtils.getResId(context,"yyxx_account_img_magic","drawable"))
        eetPhoneAccount.leftImageView.visibility = View.VISIBLE
        eetPhoneAccount.editText.setHint(ResUtils.getResId(context,"yyxx_hint_account","string"))

        // Row views also use the id yyxx_tv_area, but rows are searched inside their own itemView,
        // so this lookup only finds the header text.
        tvArea = phoneContainer.findViewById(ResUtils.getResId(context,"yyxx_tv_area","id"))
        tvArea.setText(ResUtils.getResString(context,"yyxx_tv_area_code"))

        ivArrow = phoneContainer.findViewById(ResUtils.getResId(context,"yyxx_iv_arrow","id"))
        // 区号区域 选择图标点击事件
        ivArrow.setOnClickListener(ToggleAreaClickListener(ivArrow, 1000, this))

        // The phone number field has no left icon set here, unlike the account field.
        eetPhone = phoneContainer.findViewById(ResUtils.getResId(context,"yyxx_eet_phone","id"))
        eetPhone.editText.setHint(ResUtils.getResId(context,"yyxx_hint_phone","string"))

        // 区号列表布局
        rlAreaList = phoneContainer.findViewById(ResUtils.getResId(context,"yyxx_rl_area_list","id"))
        // 先默认隐藏 等待点击事件触发后显示
        rlAreaList.visibility = View.GONE
        // llAreaList holds the rows and dividers, and svAreaList is the scroll view whose height
        // populateAreaList sets.
        llAreaList = phoneContainer.findViewById(ResUtils.getResId(context,"yyxx_ll_area_list","id"))
        svAreaList = phoneContainer.findViewById(ResUtils.getResId(context,"yyxx_sv_area_list","id"))

        btnPhoneConfirm = phoneContainer.findViewById(ResUtils.getResId(context,"yyxx_btn_confirm","id"))


        // 初始化区号列表
        loadAreaCodes(context)

        // 邮箱找回视图
        emailContainer = View.inflate(context,
                ResUtils.getResId(context,"yyxx_forget_pwd_email_container_magic","layout"), null)
        // The account field on the email page gets the same icon and hint as the one on the phone
        // page.
        eetEmailAccount = emailContainer.findViewById(ResUtils.getResId(context,"yyxx_eet_account","id"))
        eetEmailAccount.leftImageView.setBackgroundResource(ResUtils.getResId(context,"yyxx_account_img_magic","drawable"))
        eetEmailAccount.leftImageView.visibility = View.VISIBLE
        eetEmailAccount.editText.setHint(ResUtils.getResId(context,"yyxx_hint_account","string"))

        eetEmail = emailContainer.findViewById(ResUtils.getResId(context,"yyxx_eet_email","id"))
        eetEmail.leftImageView.setBackgroundResource(ResUtils.getResId(context,"yyxx_email2_img_magic","drawable"))
        eetEmail.leftImageView.visibility = View.VISIBLE
        eetEmail.editText.setHint(ResUtils.getResId(context,"yyxx_hint_email","string"))

        btnEmailConfirm = emailContainer.findViewById(ResUtils.getResId(context,"yyxx_btn_confirm","id"))

        val pageViews = ArrayList<View>()
        pageViews.add(phoneContainer)
        pageViews.add(emailContainer)
        // The adapter keeps these two prebuilt views for the dialog's whole life, so text typed on
        // a page remains after switching tabs.
        pagerAdapter = ViewPagerAdapter(pageViews)
        viewPager.adapter = pagerAdapter
        // 切换手机找回/邮箱找回
        rgSelector.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == btnPhone.id) {
                viewPager.currentItem = 0
            } else {
                viewPager.currentItem = 1
            }
        }

        // 监听页变化
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the tabs in sync when the page changes. Checking a button that is already
            // checked does not fire the group listener again, so the two listeners do not loop.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    btnPhone.setChecked(true)
                } else {
                    btnEmail.setChecked(true)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Opens on the phone page.
        viewPager.currentItem = 0
    }

    /**
     * 加载区号
     */
    private fun loadAreaCodes(context: Context) {
        // 若初始化数据中没有区号 使用默认区号
        if (EYuanGameSdk.initBean.areaCodeList.isNullOrEmpty()) {
            // Used only when the init data has a null or empty list: four built-in codes.
            areaCodes.add("86")
            areaCodes.add("852")
            areaCodes.add("853")
            areaCodes.add("886")
        } else {
            // Otherwise copies each code from the init data in the same order.
            EYuanGameSdk.initBean.areaCodeList.forEach {
                areaCodes.add(it)
            }
        }

        // 将区号填充到列表中
        populateAreaList(context)
    }

    /**
     * 将区号信息填充到列表中
     */
    private fun populateAreaList(context: Context) {
        // 先清空原有列表数据
        llAreaList.removeAllViews()

        // 获取 每条数据的高度
        val itemHeight = tvArea.layoutParams?.height ?: 100
        // 获取区号列表高度 最多显示两条
        val listHeight = if (areaCodes.size < 2) areaCodes.size * itemHeight else 2 * itemHeight

        // 遍历数据列表
        areaCodes.forEach {
            // 构建 每条数据的分割线
            val divider = View(context)
            // The divider is 2 px high and as wide as the list. It is added only before the second
            // and later rows, so 4 codes give 7 children: item, divider, item, divider, item,
            // divider, item.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2)
            divider.layoutParams = params
            divider.setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            if (llAreaList.childCount > 0) {
                // 只有子视图数大于 0 才加分割线
                llAreaList.addView(divider)
            }

            // 构建 区号列表数据
            val itemView = LayoutInflater.from(context).inflate(
                              ResUtils.getResId(context,"yyxx_area_list_item_0","layout"), null)
            // Inside apply, this is the row, so the dialog is passed as this@ForgetPwdDialog. The
            // row's click captures its own code string.
            itemView?.apply {
                val tv = findViewById<TextView>(ResUtils.getResId(context,"yyxx_tv_area","id"))
                tv.gravity = Gravity.CENTER
                tv.text = it
                setOnClickListener(AreaItemClickListener(itemView, 1000, this@ForgetPwdDialog, it))
                // Each row is as high as itemHeight. That comes from tvArea's layout height, or
                // 100 when tvArea has no layout params. The scroll view shows at most two rows:
                // with 100 per row, 4 codes give a listHeight of 200, 1 code gives 100 and no
                // codes give 0.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
                // 填充到列表中
                llAreaList.addView(itemView, llAreaList.childCount)
            }
        }

        // 设定区号列表的高度
        svAreaList.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight)
    }

    /**
     * 切换区号列表的可见性
     */
    private fun toggleAreaList() {
        // Any state other than GONE counts as open, so the toggle closes it and shows the down
        // arrow.
        if (rlAreaList.visibility == View.GONE) {
            ivArrow.setImageResource(arrowUpResId)
            rlAreaList.visibility = View.VISIBLE
        } else {
            ivArrow.setImageResource(arrowDownResId)
            rlAreaList.visibility = View.GONE
        }
    }

    /**
     * PagerAdapter for ViewPager
     */
    private class ViewPagerAdapter(private val pageViews: MutableList<View>) : PagerAdapter() {

        /**
         * instantiateItem returns the page view itself as its key, so a view matches its key only
         * when they are equal.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return pageViews.size
        }

        /**
         * Only removes the view from the container; the view stays in pageViews and is added again
         * when the page is recreated.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = pageViews[position]
            container.addView(view)
            return view
        }
    }

    /**
     * 点击事件 防连点的 点击监听器
     */
    private class DismissClickListener(private val target: View, private val delay: Long, private val dialog: ForgetPwdDialog) : View.OnClickListener {

        /**
         * Locks the back button, dismisses, then posts a runnable that restores clicking after
         * delay ms, so repeat taps in that window do nothing.
         */
        override fun onClick(v: View) {
            target.isClickable = false
            dialog.dismiss()
            target.postDelayed(ReenableDismissRunnable(target), delay)
        }

        private class ReenableDismissRunnable(private val target: View) : Runnable {

            override fun run() {
                target.isClickable = true
            }
        }
    }

    /**
     * 点击事件 防连点的 点击监听器
     */
    private class ToggleAreaClickListener(private val target: View, private val delay: Long, private val dialog: ForgetPwdDialog) : View.OnClickListener {

        /**
         * Locks the arrow for delay ms around each toggle so a quick double tap cannot open and
         * close the list at once.
         */
        override fun onClick(v: View) {
            target.isClickable = false
            dialog.toggleAreaList()
            target.postDelayed(ReenableToggleAreaRunnable(target), delay)
        }

        private class ReenableToggleAreaRunnable(private val target: View) : Runnable {

            override fun run() {
                target.isClickable = true
            }
        }
    }

    /**
     * 点击事件 防连点的 点击监听器
     */
    private class AreaItemClickListener(private val target: View, private val delay: Long,
                                        private val dialog: ForgetPwdDialog, private val area: String) : View.OnClickListener {

        /**
         * Closes the list, then shows the code in tvArea and stores it in selectedArea. The row
         * stays unclickable for delay ms.
         */
        override fun onClick(v: View) {
            target.isClickable = false
            dialog.toggleAreaList()
            dialog.tvArea.text = area
            dialog.selectedArea = area
            target.postDelayed(ReenableAreaItemRunnable(target), delay)
        }

        private class ReenableAreaItemRunnable(private val target: View) : Runnable {

            override fun run() {
                target.isClickable = true
            }
        }
    }
}
