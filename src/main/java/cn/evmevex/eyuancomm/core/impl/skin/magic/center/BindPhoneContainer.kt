/*
 * Shows a dialog for binding a phone number to the logged-in account. All views are looked up by
 * resource name in initViews, which runs from init. If SdkLoginInfo already holds a phone number,
 * the dialog shows it masked; otherwise it shows the area-code, phone and captcha form. The
 * captcha button checks the area code and phone number, asks SdkRequest for an SMS code, and
 * starts a 60-step countdown when the result code is 1. The confirm button sends uid, phone and
 * code, then on success stores the phone, invokes the callback and closes. Dismissing cancels any
 * running countdown.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.center

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.ext.countDownCoroutines
import cn.evmevex.eyuancomm.comm.ext.filterPhone
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.impl.skin.magic.EventEditText
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * 绑定手机的容器
 */
class BindPhoneContainer internal constructor(
    context: Context, private val callback: ((Int, String?) -> Unit)
) :
    Dialog(context) {
    /**
     * These lateinit views are assigned only in initViews, which init calls, so they are ready
     * before any click handler or helper can run.
     */
    private lateinit var returnIcon: ImageView
    private lateinit var titleView: TextView
    private lateinit var groupOne: LinearLayout
    private lateinit var groupTwo: LinearLayout
    private lateinit var tipsLayout: LinearLayout
    private lateinit var phoneInput: EventEditText
    private lateinit var captchaInput: EventEditText
    private lateinit var captchaButton: Button
    private lateinit var confirmButton: Button
    private lateinit var areaView: TextView
    private lateinit var arrowIcon: ImageView
    private lateinit var bindTips1: TextView
    private lateinit var bindTips2: TextView
    private lateinit var areaListContainer: RelativeLayout
    private lateinit var areaListLayout: LinearLayout
    private lateinit var areaScroll: ScrollView
    /**
     * These hold drawable ids resolved in initViews; they stay 0 until then, and toggleAreaList
     * swaps the arrow image between them.
     */
    private var packUpIconRes: Int = 0
    private var packDownIconRes: Int = 0

    /**
     * This is the running captcha countdown. It is cancelled before a new one starts and on
     * dismiss, so at most one countdown updates the button.
     */
    private var countdownJob: Job? = null

    /**
     * loadAreaCodes fills this list once. areaCode stays empty until the user taps a row, and
     * requestCaptchaCode rejects an empty value.
     */
    private val areaCodes = ArrayList<String>()
    private var areaCode = ""

    /**
     * requestWindowFeature must come before setContentView, which initViews calls, because Android
     * rejects a window feature request after content is added.
     */
    init {
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews(context)
    }


    /**
     * Cancelling here stops countdown ticks from updating the captcha button after the dialog is
     * closed.
     */
    override fun dismiss() {
        super.dismiss()
        countdownJob?.cancel()
        countdownJob = null
    }

    /**
     * Each row takes the height of areaView's layout params, or 100 if there are none. The scroll
     * area is capped at two rows: with a row height of 40, four codes give an 80-high scroll area,
     * one code gives 40, and none gives 0.
     */
    private fun populateAreaList(context: Context) {
        areaListLayout.removeAllViews()
        var layoutHeight: Int = 100
        val params = areaView.layoutParams
        if (params != null) {
            layoutHeight = params.height
        }

        var listHeight = layoutHeight * 2
        if (areaCodes.size < 2) {
            listHeight = areaCodes.size * layoutHeight
        }
        // A divider is added only when the list already has children, so it only separates rows:
        // four codes give four rows and three dividers.
        for (index in 0 until areaCodes.size) {
            val area = areaCodes.get(index)
            val divider = View(context)
            divider.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 2
            )
            divider.setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            if (areaListLayout.childCount > 0) {
                areaListLayout.addView(divider)
            }
            val layout = LayoutInflater.from(context).inflate(
                ResUtils.getResId(
                    context, "yyxx_area_list_item_0", "layout"
                ), null
            )
            // The row is inflated with no parent, so its layout params are set explicitly below
            // before it is added.
            if (layout != null) {
                val textView: TextView =
                    layout.findViewById(ResUtils.getResId(context, "yyxx_tv_area", "id"))
                textView.gravity = Gravity.CENTER
                textView.text = area
                // Tapping a row closes the list and shows the chosen code. It also stores the code
                // in areaCode, which is the value later sent with the captcha request.
                layout.setOnClickListener(object : View.OnClickListener {
                    override// 禁用1秒
                    fun onClick(v: View?) {
                        layout.isClickable = false

                        toggleAreaList()
                        areaView.text = area
                        areaCode = area
                        layout.postDelayed(object : Runnable {
                            override// 恢复可点击
                            fun run() {
                                layout.isClickable = true
                            }
                        }, 1000)
                    }
                })
                layout.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight
                )
                areaListLayout.addView(layout, areaListLayout.childCount)
            }
        }
        // The scroll view is resized after all rows are built, using the listHeight worked out
        // above.
        val scrollParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, listHeight
        )
        areaScroll.layoutParams = scrollParams
    }

    /**
     * Sets the content view and binds every widget. It sets the hints and titles from string
     * resources and wires the click handlers, then loads the area codes and picks which group of
     * views to show.
     */
    private fun initViews(context: Context) {
        setContentView(
            ResUtils.getResId(
                context, "yyxx_member_bind_phone_magic", "layout"
            )
        )
        packUpIconRes = ResUtils.getResId(context, "yyxx_pack_up_white_img", "drawable")
        packDownIconRes = ResUtils.getResId(context, "yyxx_pack_down_white_img", "drawable")

        returnIcon = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        // Each clickable view here blocks further taps for 1000 ms after a click, so one quick
        // double tap cannot fire the action twice.
        returnIcon.setOnClickListener(object : View.OnClickListener {
            override// 禁用1秒
            fun onClick(v: View?) {
                returnIcon.isClickable = false
                dismiss()
                returnIcon.postDelayed(object : Runnable {
                    override// 恢复可点击
                    fun run() {
                        returnIcon.isClickable = true
                    }
                }, 1000)
            }
        })
        titleView = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        titleView.text = ResUtils.getResString(context, "yyxx_tv_bind_phone")

        groupOne = findViewById(ResUtils.getResId(context, "yyxx_ll_group1", "id"))
        groupTwo = findViewById(ResUtils.getResId(context, "yyxx_ll_group2", "id"))
        tipsLayout = findViewById(ResUtils.getResId(context, "yyxx_ll_tips", "id"))

        phoneInput = findViewById(ResUtils.getResId(context, "yyxx_eet_phone", "id"))
        phoneInput.editText.hint = ResUtils.getResString(context, "yyxx_hint_phone")

        captchaInput = findViewById(ResUtils.getResId(context, "yyxx_eet_captcha", "id"))
        captchaInput.editText.hint = ResUtils.getResString(context, "yyxx_hint_bind_phone_captcha")

        captchaButton = findViewById(ResUtils.getResId(context, "yyxx_btn_captcha", "id"))
        captchaButton.text = ResUtils.getResString(context, "yyxx_tv_get_captcha")
        captchaButton.setOnClickListener(object : View.OnClickListener {
            override// 禁用1秒
            fun onClick(v: View?) {
                captchaButton.isClickable = false
                requestCaptchaCode()
                captchaButton.postDelayed(object : Runnable {
                    override// 恢复可点击
                    fun run() {
                        captchaButton.isClickable = true
                    }
                }, 1000)
            }
        })

        confirmButton = findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        confirmButton.text = ResUtils.getResString(context, "yyxx_tv_confirm")
        confirmButton.setOnClickListener(object : View.OnClickListener {
            override// 禁用1秒
            fun onClick(v: View?) {
                confirmButton.isClickable = false
                bindPhone()
                confirmButton.postDelayed(object : Runnable {
                    override// 恢复可点击
                    fun run() {
                        confirmButton.isClickable = true
                    }
                }, 1000)
            }
        })

        areaListContainer = findViewById(ResUtils.getResId(context, "yyxx_rl_area_list", "id"))
        // The list starts hidden; toggleAreaList treats GONE as the closed state.
        areaListContainer.visibility = View.GONE

        areaListLayout = findViewById(ResUtils.getResId(context, "yyxx_ll_area_list", "id"))
        areaScroll = findViewById(ResUtils.getResId(context, "yyxx_sv_area_list", "id"))

        areaView = findViewById(ResUtils.getResId(context, "yyxx_tv_area", "id"))
        // This placeholder text is also checked in requestCaptchaCode, so an area code that was
        // never chosen is rejected.
        areaView.text = ResUtils.getResString(context, "yyxx_tv_area_code")

        arrowIcon = findViewById(ResUtils.getResId(context, "yyxx_iv_arrow", "id"))
        arrowIcon.setOnClickListener(object : View.OnClickListener {
            override// 禁用1秒
            fun onClick(v: View?) {
                arrowIcon.isClickable = false

                toggleAreaList()
                arrowIcon.postDelayed(object : Runnable {
                    override// 恢复可点击
                    fun run() {
                        arrowIcon.isClickable = true
                    }
                }, 1000)
            }
        })
        // This must run after areaListLayout, areaScroll and areaView are assigned, since
        // populateAreaList uses all three.
        loadAreaCodes(context)

        bindTips1 = findViewById(ResUtils.getResId(context, "yyxx_tv_tips1", "id"))
        bindTips1.text = ResUtils.getResString(context, "yyxx_iv_bind_phone_tips1")

        bindTips2 = findViewById(ResUtils.getResId(context, "yyxx_tv_tips2", "id"))
        // A number longer than 6 characters keeps its first and last 3 characters around "xxxx":
        // "12345678901" becomes "123xxxx901". Shorter numbers are shown unchanged.
        var showPhone = SdkLoginInfo.instance.phoneNum;
        if (showPhone.length > 6) {
            var first = SdkLoginInfo.instance.phoneNum.substring(0, 3)
            var last = SdkLoginInfo.instance.phoneNum.substring(
                SdkLoginInfo.instance.phoneNum.length - 3, SdkLoginInfo.instance.phoneNum.length
            )
            showPhone = first + "xxxx" + last
        }
        bindTips2.text = ResUtils.getResString(
            context, "yyxx_iv_bind_phone_tips2"
        ) + showPhone

        // This runs last, once every group and button it toggles has been assigned.
        refreshPhoneViews()
    }

    /**
     * countDownCoroutines gets 60 and two lambdas. The first disables the button and shows each
     * value it receives followed by "s"; the second re-enables the button and restores its label.
     */
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = null
        countdownJob = countDownCoroutines(60, {
            captchaButton.isEnabled = false
            captchaButton.text = "${it}s"
        }, {
            captchaButton.isEnabled = true
            captchaButton.text = ResUtils.getResString(captchaButton.context, "yyxx_tv_get_captcha")
        })
    }

    /**
     * An empty stored phone shows both input groups and the confirm button; any stored phone shows
     * only the tips. It is called once, from initViews.
     */
    private fun refreshPhoneViews() {
        val isEmptyPhone = TextUtils.isEmpty(SdkLoginInfo.instance.phoneNum)
        if (isEmptyPhone) {
            groupOne.visibility = View.VISIBLE
            groupTwo.visibility = View.VISIBLE
            tipsLayout.visibility = View.GONE
            confirmButton.visibility = View.VISIBLE
        } else {
            groupOne.visibility = View.GONE
            groupTwo.visibility = View.GONE
            tipsLayout.visibility = View.VISIBLE
            confirmButton.visibility = View.GONE
        }
    }

    /**
     * Codes from the SDK init data are used when that list is non-empty; otherwise four built-in
     * codes are used. Codes are appended, and since this runs once per dialog the list gets no
     * duplicates.
     */
    private fun loadAreaCodes(context: Context) {
        val lists = EYuanGameSdk.initBean.areaCodeList
        if (lists != null && lists.isNotEmpty()) {
            for (i in lists) {
                areaCodes.add(i)
            }
        } else {
            areaCodes.add("86")
            areaCodes.add("852")
            areaCodes.add("853")
            areaCodes.add("886")
        }

        populateAreaList(context)
    }

    /**
     * Both checks show a toast and return before any request is made. The area check catches an
     * empty value as well as the placeholder label.
     */
    private fun requestCaptchaCode() {
        val area = areaCode
        val phone = phoneInput.editText.text.trim().toString()
        if (TextUtils.isEmpty(area) || area == ResUtils.getResString(
                context,
                "yyxx_tv_area_code"
            )
        ) {
            ToastUtils.toastInfo(
                context, ResUtils.getResString(
                    context, "yyxx_tips_area_code_format_error"
                )
            )
            return
        }

        if (!phone.filterPhone()) {
            ToastUtils.toastInfo(
                context, ResUtils.getResString(
                    context, "yyxx_tips_phone_format_error"
                )
            )
            return
        }

        // JSONObject.put can throw JSONException; any exception here is only printed, and no
        // request is sent.
        try {
            val obj = JSONObject()
            obj.put("sms_type", "bind_phone")
            obj.put("area_code", area)
            obj.put("phone_number", phone)

            // The countdown starts only when the result code is 1; any other code just shows the
            // server message.
            SdkRequest.instance.getPhoneCaptcha(context, obj) { resultInfo ->
                if (resultInfo.code == 1) {
                    // 请求成功
                    ToastUtils.toastInfo(getContext(), resultInfo.msg)
                    startCountdown()
                } else {
                    // 请求失败
                    ToastUtils.toastInfo(getContext(), resultInfo.msg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The captcha is checked before the phone number, so a form with both fields empty reports the
     * captcha error first.
     */
    private fun bindPhone() {
        val phone = phoneInput.editText.text.trim().toString()
        val captcha = captchaInput.editText.text.trim().toString()
        if (TextUtils.isEmpty(captcha)) {
            ToastUtils.toastInfo(
                context, ResUtils.getResString(
                    context, "yyxx_tips_captcha_format_error"
                )
            )
            return
        }

        if (!phone.filterPhone()) {
            ToastUtils.toastInfo(
                context, ResUtils.getResString(
                    context, "yyxx_tips_phone_format_error"
                )
            )
            return
        }

        // The request carries uid, phone_number and sms_code; any exception raised while building
        // or sending it is only printed.
        try {
            val obj = JSONObject()
            obj.put("uid", SdkLoginInfo.instance.userId)
            obj.put("phone_number", phone)
            obj.put("sms_code", captcha)

            SdkRequest.instance.bindPhone(context, obj) { resultInfo ->
                if (resultInfo.code == 1) {
                    // 请求成功
                    SdkLoginInfo.instance.phoneNum = phone
                    ToastUtils.toastInfo(getContext(), resultInfo.msg)
                    // The callback receives 0 and the server message. The dismiss that follows
                    // also cancels any running countdown.
                    callback.invoke(0, resultInfo.msg)
                    dismiss()
                } else {
                    // 请求失败
                    ToastUtils.toastInfo(getContext(), resultInfo.msg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Visibility is the only state here: GONE opens the list with the pack-up arrow, and anything
     * else closes it with the pack-down arrow.
     */
    private fun toggleAreaList() {
        if (areaListContainer.visibility == View.GONE) {
            arrowIcon.setImageResource(packUpIconRes)
            areaListContainer.visibility = View.VISIBLE
        } else {
            arrowIcon.setImageResource(packDownIconRes)
            areaListContainer.visibility = View.GONE
        }
    }
}
