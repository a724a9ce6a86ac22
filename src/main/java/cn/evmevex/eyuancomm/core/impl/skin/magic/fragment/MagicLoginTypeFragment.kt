/*
 * Shows a login-method chooser inside MagicLoginActivity. onCreateView inflates a layout looked up
 * by name through ResUtils. onViewCreated finds four image buttons by resource-id name and
 * attaches one listener class to each. The Google, Facebook and guest listeners pass the host
 * activity to methods of its userSignInImpl, while the account listener asks the activity to
 * switch to the fragment registered under launcherTag. Every listener keeps a reference to this
 * fragment and reads loginActivity only when clicked, so onViewCreated must assign it before any
 * click arrives.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import cn.evmevex.eyuancomm.core.impl.skin.magic.FragmentTags
import cn.evmevex.eyuancomm.core.impl.skin.magic.MagicLoginActivity
import cn.evmevex.support.ResUtils

class MagicLoginTypeFragment  : Fragment() {

    // Each listener disables its view while handling a click and re-enables it after the delay
    class GoogleClickListener(private val view: View, private val delay: Long, private val fragment: MagicLoginTypeFragment): View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            // The re-enable below is posted only after this call returns.
            fragment.loginActivity.userSignInImpl.startGoogleSignIn(fragment.requireActivity())
            // With the delay of 1000 passed in onViewCreated, the button becomes clickable again
            // one second after the click.
            view.postDelayed(Runnable {
                view.isClickable = true
            }, delay)
        }

    }

    class FacebookClickListener(private val view: View, private val delay: Long, private val fragment: MagicLoginTypeFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            fragment.loginActivity.userSignInImpl.loginWithFacebook(fragment.requireActivity())
            view.postDelayed(Runnable {
                view.isClickable = true
            }, delay)
        }

    }
    class AccountClickListener(private val view: View, private val delay: Long, private val fragment: MagicLoginTypeFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            // Navigates inside the same activity instead of starting a sign-in, passing null as
            // the second argument.
            fragment.loginActivity.switchFragment(FragmentTags.TagHolder.launcherTag, null)
            view.postDelayed(Runnable {
                view.isClickable = true
            }, delay)
        }

    }
    class GuestClickListener(private val view: View, private val delay: Long, private val fragment: MagicLoginTypeFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            fragment.loginActivity.userSignInImpl.loginAsGuest(fragment.requireActivity())
            view.postDelayed(Runnable {
                view.isClickable = true
            }, delay)
        }

    }
    /**
     * Assigned in onViewCreated and read by the nested listeners on each click.
     */
    private lateinit var loginActivity: MagicLoginActivity
    /**
     * Readable from outside but assigned only in onViewCreated, so reading this or the other three
     * buttons before that throws UninitializedPropertyAccessException.
     */
    lateinit var typeGoogle: ImageView
        private set
    lateinit var typeFacebook: ImageView
        private set
    lateinit var typeAccount: ImageView
        private set
    lateinit var typeGuest: ImageView
        private set
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Resolves the layout id from its name at runtime rather than through a generated R
        // constant.
        val layoutId = ResUtils.getResId(context, "yyxx_choose_login_dialog_magic", "layout")
        val view: View =
            LayoutInflater.from(context).inflate(layoutId,null)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the fragment is hosted by any other activity. This must run
        // before the listeners below are attached, because they read loginActivity on every click.
        loginActivity = requireActivity() as MagicLoginActivity
        typeGoogle = view.findViewById<ImageView>(ResUtils.getResId(context, "yyxx_iv_google", "id"))
        typeFacebook = view.findViewById<ImageView>(ResUtils.getResId(context, "yyxx_iv_facebook", "id"))
        typeAccount = view.findViewById<ImageView>(ResUtils.getResId(context, "yyxx_iv_account", "id"))
        typeGuest = view.findViewById<ImageView>(ResUtils.getResId(context, "yyxx_iv_guest", "id"))

        // Each listener gets the same view it is registered on, so it disables the button that was
        // tapped.
        typeGoogle.setOnClickListener(
            GoogleClickListener(typeGoogle,1000,this)
        )
        typeFacebook.setOnClickListener(
            FacebookClickListener(typeFacebook,1000,this)
        )
        typeAccount.setOnClickListener(
            AccountClickListener(typeAccount,1000,this)
        )
        typeGuest.setOnClickListener(
            GuestClickListener(typeGuest,1000,this)
        )
    }
}
