/*
 * Shows a link dialog with no title and a transparent background, and sizes it by the landscape
 * flag. The close icon and the three icon views are public, so the caller can attach click
 * handlers after construction. When the language setting returns 2, the title and tip text are
 * replaced by fixed strings.
 */
package cn.evmevex.eyuancomm.impl.channel.huawei

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils

class LinkDialog(context: Context, private val landscape: Boolean) : Dialog(context) {

    private lateinit var tvTitle: TextView
    lateinit var ivClose: ImageView
    lateinit var ivHw: ImageView
    lateinit var ivGoogle: ImageView
    lateinit var ivFacebook: ImageView
    private lateinit var tvTips: TextView

    /**
     * Touching outside does not dismiss the dialog; it closes only through the caller's handlers
     * or cancel.
     */
    init {
        setCanceledOnTouchOutside(false)
        // A transparent background, so only the inflated layout is visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Android requires window features to be requested before setContentView, so this runs
        // before setupViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setupViews()
    }

    private fun setupViews() {
        val inflater = LayoutInflater.from(context)
        val dialogId = ResUtils.getResId(context, "yyxx_dialog_hw_link", "layout")
        val view = inflater.inflate(dialogId, null)
        setContentView(view)

        // Width comes from the first value of DensityUtils.getHeightAndWidth. If that value is
        // 1080, landscape gives 540 and otherwise 1000. Height wraps the content.
        val params = window!!.attributes
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        if (landscape) {
            params.width = DensityUtils.getHeightAndWidth(context)[0] / 2
        } else {
            params.width = DensityUtils.getHeightAndWidth(context)[0] - 80
        }
        params.gravity = Gravity.CENTER

        val lang = ParamsUtils.getLangEnv(context)
        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_link_tv_title", "id"))
        // Any other language value keeps the title text from the layout.
        if (lang == 2) {
            tvTitle.text = "Liên Kết"
        }
        // Every public view is assigned here during init, so all of them are ready once the
        // constructor returns.
        ivClose = findViewById(ResUtils.getResId(context, "yyxx_link_iv_close", "id"))
        ivHw = findViewById(ResUtils.getResId(context, "yyxx_link_iv_hw", "id"))
        ivGoogle = findViewById(ResUtils.getResId(context, "yyxx_link_iv_google", "id"))
        ivFacebook = findViewById(ResUtils.getResId(context, "yyxx_link_iv_facebook", "id"))
        tvTips = findViewById(ResUtils.getResId(context, "yyxx_link_tv_tips", "id"))
        if (lang == 2) {
            tvTips.text = "Nhắc: Nhấn biểu tượng để liên kết tài khoản khác, rồi thực hiện trao đổi dữ liệu."
        }
    }
}
