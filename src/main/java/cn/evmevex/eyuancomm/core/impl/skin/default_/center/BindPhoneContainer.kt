/*
 * Shows a dialog where the logged-in user binds a phone number by SMS captcha. If the stored login
 * phone is empty it shows the input form; otherwise it shows a tips panel with the masked existing
 * number. The area-code dropdown is built from the init data, or from a fixed list when that is
 * empty. Picking an entry sets areaCode, which requestCaptcha needs before it sends a request. A
 * successful captcha request starts a countdown on the captcha button, and dismiss cancels it; a
 * successful bind saves the phone, calls callback with 0 and closes the dialog.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.center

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
import cn.evmevex.eyuancomm.core.impl.skin.default_.EventEditText
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * callback is called only from bindPhone's success branch, with 0 and the server message, just
 * before the dialog closes itself.
 */
class BindPhoneContainer(context: Context, private val callback: (Int, String) -> Unit) :
    Dialog(context) {

    /**
     * Every close goes through here, from the return button and from a successful bind. Cancelling
     * the job stops the countdown from writing to the captcha button after the dialog is gone.
     */
    override fun dismiss() {
        super.dismiss()
        captchaTimerJob?.cancel()
        captchaTimerJob = null
    }

    private lateinit var llGroup1: LinearLayout
    private lateinit var llGroup2: LinearLayout
    private lateinit var llTips: LinearLayout
    private lateinit var ivReturn: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var eetPhone: EventEditText
    private lateinit var eetCaptcha: EventEditText
    private lateinit var btnCaptcha: Button
    private lateinit var btnConfirm: Button
    private lateinit var tvArea: TextView
    private lateinit var ivArrow: ImageView
    private lateinit var tvBindTips1: TextView
    private lateinit var tvBindTips2: TextView
    private lateinit var rlAreaList: RelativeLayout
    private lateinit var llAreaList: LinearLayout
    private lateinit var svAreaList: ScrollView

    /**
     * Filled once by loadAreaCodes during init; entries are kept in source order and duplicates
     * are not removed.
     */
    private val areaCodes = ArrayList<String>()
    private var packUpIconResId = 0 //向上箭头
    /**
     * Resolved by name in initViews and 0 until then; toggleAreaList shows this icon when it
     * closes the list and packUpIconResId when it opens it.
     */
    private var packDownIconResId = 0

    /**
     * Holds the single running captcha countdown so that startCountdown and dismiss can cancel it.
     */
    private var captchaTimerJob: Job? = null

    /**
     * Stays empty until the user taps an entry in the area list; requestCaptcha refuses to send
     * while it is empty.
     */
    private var areaCode = ""

    /**
     * requestWindowFeature must run before setContentView, which initViews calls, because Android
     * rejects feature requests once content has been added.
     */
    init {
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE) //去掉标题栏
        initViews(context)
    }

    /**
     * Every resource is looked up by name through ResUtils. The order matters: tvArea and
     * llAreaList must be found before loadAreaCodes, which reads tvArea's layout params.
     * refreshPhoneViews runs last because it uses the groups and btnConfirm.
     */
    private fun initViews(context: Context) {
        setContentView(
            ResUtils.getResId(
                context,
                "yyxx_member_bind_phone_0",
                "layout"
            )
        )

        packUpIconResId = ResUtils.getResId(context, "yyxx_pack_up_white_img", "drawable")
        packDownIconResId = ResUtils.getResId(context, "yyxx_pack_down_white_img", "drawable")

        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        // Each clickable view turns itself off for 1000 ms after a tap, so a fast double tap
        // triggers its action only once.
        ivReturn.setOnClickListener {
            ivReturn.isClickable = false
            dismiss()
            ivReturn.postDelayed({ ivReturn.isClickable = true }, 1000)
        }

        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_bind_phone")

        llGroup1 = findViewById(ResUtils.getResId(context, "yyxx_ll_group1", "id"))
        llGroup2 = findViewById(ResUtils.getResId(context, "yyxx_ll_group2", "id"))
        llTips = findViewById(ResUtils.getResId(context, "yyxx_ll_tips", "id"))
        // 手机号
        eetPhone = findViewById(ResUtils.getResId(context, "yyxx_eet_phone", "id"))
        eetPhone.editText.hint = ResUtils.getResString(context, "yyxx_hint_phone")

        eetCaptcha = findViewById(ResUtils.getResId(context, "yyxx_eet_captcha", "id"))
        eetCaptcha.editText.hint = ResUtils.getResString(context, "yyxx_hint_bind_phone_captcha")

        /* 获取验证码 */
        btnCaptcha = findViewById(ResUtils.getResId(context, "yyxx_btn_captcha", "id"))
        btnCaptcha.text = ResUtils.getResString(context, "yyxx_tv_get_captcha")
        btnCaptcha.setOnClickListener {
            btnCaptcha.isClickable = false
            requestCaptcha()
            btnCaptcha.postDelayed({ btnCaptcha.isClickable = true }, 1000)
        }
        btnConfirm = findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        btnConfirm.text = ResUtils.getResString(context, "yyxx_tv_confirm")
        btnConfirm.setOnClickListener {
            btnConfirm.isClickable = false
            bindPhone()
            btnConfirm.postDelayed({ btnConfirm.isClickable = true }, 1000)
        }

        rlAreaList = findViewById(ResUtils.getResId(context, "yyxx_rl_area_list", "id"))
        rlAreaList.visibility = View.GONE
        llAreaList = findViewById(ResUtils.getResId(context, "yyxx_ll_area_list", "id"))
        svAreaList = findViewById(ResUtils.getResId(context, "yyxx_sv_area_list", "id"))

        tvArea = findViewById(ResUtils.getResId(context, "yyxx_tv_area", "id"))
        // The header starts with a placeholder string; requestCaptcha also treats an areaCode
        // equal to this placeholder as not chosen.
        tvArea.text = ResUtils.getResString(context, "yyxx_tv_area_code")
        ivArrow = findViewById(ResUtils.getResId(context, "yyxx_iv_arrow", "id"))
        ivArrow.setOnClickListener {
            ivArrow.isClickable = false
            toggleAreaList()
            ivArrow.postDelayed({ ivArrow.isClickable = true }, 1000)
        }
        loadAreaCodes(context)

        tvBindTips1 = findViewById(ResUtils.getResId(context, "yyxx_tv_tips1", "id"))
        tvBindTips1.text = ResUtils.getResString(context, "yyxx_iv_bind_phone_tips1")

        tvBindTips2 = findViewById(ResUtils.getResId(context, "yyxx_tv_tips2", "id"))
        var tipsPhone: String = SdkLoginInfo.instance.phoneNum
        // Numbers longer than 6 characters keep their first and last three characters, so
        // "13812345678" becomes "138xxxx678". Numbers of 1 to 6 characters show unmasked, and an
        // empty number adds nothing to the tip.
        if (tipsPhone.length > 6) {
            val head = tipsPhone.substring(0, 3)
            val tail = tipsPhone.substring(tipsPhone.length - 3, tipsPhone.length)
            tipsPhone = "${head}xxxx${tail}"
        }
        tvBindTips2.text =
            "${ResUtils.getResString(context, "yyxx_iv_bind_phone_tips2")}$tipsPhone"

        refreshPhoneViews()
    }

    /**
     * A running timer is cancelled first, so repeated successful requests never leave two jobs
     * writing to the button. The first lambda disables the button and shows the remaining count as
     * "Ns"; the second re-enables it and restores the label.
     */
    private fun startCountdown() {
        captchaTimerJob?.cancel()
        captchaTimerJob = null
        captchaTimerJob = countDownCoroutines(60, {
            btnCaptcha.isEnabled = false
            btnCaptcha.text = "${it}s"
        }, {
            btnCaptcha.isEnabled = true
            btnCaptcha.text =
                ResUtils.getResString(btnCaptcha.context, "yyxx_tv_get_captcha")
        })
    }

    /**
     * Called only once, from initViews, so a successful bind closes the dialog instead of
     * switching it to the tips view.
     */
    private fun refreshPhoneViews() {
        val isEmptyPhone: Boolean = SdkLoginInfo.instance.phoneNum.isEmpty()
        if (isEmptyPhone) {
            llGroup1.visibility = View.VISIBLE
            llGroup2.visibility = View.VISIBLE
            llTips.visibility = View.GONE
            btnConfirm.visibility = View.VISIBLE
        } else {
            llGroup1.visibility = View.GONE
            llGroup2.visibility = View.GONE
            llTips.visibility = View.VISIBLE
            btnConfirm.visibility = View.GONE
        }
    }

    private fun loadAreaCodes(context: Context) {
        // The four built-in codes are used when the init list is null or empty.
        if (EYuanGameSdk.initBean.areaCodeList.isNullOrEmpty()) {
            areaCodes.add("86")
            areaCodes.add("852")
            areaCodes.add("853")
            areaCodes.add("886")
        } else {
            for (item in EYuanGameSdk.initBean.areaCodeList) {
                areaCodes.add(item)
            }
        }

        populateAreaList(context)
    }

    private fun populateAreaList(context: Context) {
        llAreaList.removeAllViews()
        // Each row takes the height of the header's area view, or 100 when that view has no layout
        // params.
        val itemHeight = tvArea.layoutParams?.height ?: 100

        // The visible list is capped at two rows: 0 codes give height 0, 1 code gives itemHeight,
        // and 4 codes give 2 × itemHeight with the rest scrolling.
        val svHeight = if (areaCodes.size < 2) areaCodes.size * itemHeight else itemHeight * 2

        for (item in areaCodes) {
            val line = View(context)
            line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
            line.setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            // A divider is added only when a row already exists, so n codes give n−1 dividers; the
            // view created for the first code is discarded.
            if (llAreaList.childCount > 0) {
                llAreaList.addView(line)
            }

            val areaLayout = LayoutInflater.from(context).inflate(
                ResUtils.getResId(context, "yyxx_area_list_item_0", "layout"),
                null
            )
            areaLayout?.apply {
                // This local tvArea hides the field, which is why the click handler reaches the
                // header through this@BindPhoneContainer.
                val tvArea =
                    findViewById<TextView>(ResUtils.getResId(context, "yyxx_tv_area", "id"))
                tvArea.gravity = Gravity.CENTER
                tvArea.text = item
                val areaItem = this
                // A tap closes the list, shows the chosen code in the header and stores it in
                // areaCode for requestCaptcha.
                areaItem.setOnClickListener {
                    areaItem.isClickable = false
                    toggleAreaList()
                    this@BindPhoneContainer.tvArea.text = item
                    areaCode = item
                    areaItem.postDelayed({ areaItem.isClickable = true }, 1000)
                }

                val layoutParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    itemHeight
                )
                areaItem.layoutParams = layoutParam
                llAreaList.addView(areaItem, llAreaList.childCount)
            }
        }

        // The new params replace the scroll view's params from the layout file, so any rules or
        // margins set there are lost.
        val layoutParamSV = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            svHeight
        )
        svAreaList.layoutParams = layoutParamSV
    }

    /**
     * 请求短信验证码
     */
    private fun requestCaptcha() {
        // The phone text is trimmed before validation and before it is sent.
        val strPhone = eetPhone.editText.text.trim().toString()

        // The area code is checked before the phone, so a missing area code shows its own toast
        // even when the phone is also invalid.
        if (TextUtils.isEmpty(areaCode) || areaCode == ResUtils.getResString(
                context,
                "yyxx_tv_area_code"
            )
        ) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_area_code_format_error")
            )
            return
        }

        if (!strPhone.filterPhone()) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_phone_format_error")
            )
            return
        }

        try {
            val jsonObj = JSONObject()
            jsonObj.put("sms_type", "bind_phone")
            jsonObj.put("area_code", areaCode)
            jsonObj.put("phone_number", strPhone)

            // The server message is shown either way; only result code 1 starts the countdown.
            SdkRequest.instance.getPhoneCaptcha(
                context,
                jsonObj
            ) { resultInfo ->
                if (resultInfo.code == 1) {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                    startCountdown()
                } else {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                }
            }

        } catch (e: Exception) {
            // Failures while building the request are only printed, so the user sees no toast.
            e.printStackTrace()
        }
    }

    /**
     * 绑定手机号
     */
    private fun bindPhone() {
        // The captcha is checked before the phone, so an empty captcha shows its toast first.
        val strPhone = eetPhone.editText.text.trim().toString()
        val strCaptcha = eetCaptcha.editText.text.trim().toString()

        if (TextUtils.isEmpty(strCaptcha)) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_captcha_format_error")
            )
            return
        }

        if (!strPhone.filterPhone()) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_phone_format_error")
            )
            return
        }

        try {
            val jsonObj = JSONObject()
            jsonObj.put("uid", SdkLoginInfo.instance.userId)
            jsonObj.put("phone_number", strPhone)
            jsonObj.put("sms_code", strCaptcha)

            SdkRequest.instance.bindPhone(
                context,
                jsonObj
            ) { resultInfo ->
                if (resultInfo.code == 1) {
                    // Storing the new number means the next BindPhoneContainer created opens in
                    // tips mode with the masked number.
                    SdkLoginInfo.instance.phoneNum = strPhone
                    ToastUtils.toastInfo(context, resultInfo.msg)
                    callback(0, resultInfo.msg)
                    // The explicit dismiss goes through the override, which also stops any running
                    // captcha countdown.
                    this.dismiss()
                } else {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The dropdown is open exactly when rlAreaList is visible; initViews starts it as GONE, so the
     * first toggle opens it.
     */
    private fun toggleAreaList() {
        if (rlAreaList.visibility == View.GONE) {
            ivArrow.setImageResource(packUpIconResId)
            rlAreaList.visibility = View.VISIBLE
        } else {
            ivArrow.setImageResource(packDownIconResId)
            rlAreaList.visibility = View.GONE
        }
    }


}
