/*
 * Shows a non-cancelable privacy consent dialog that fills in the app name and turns the user
 * agreement and privacy policy labels into tappable links. The window is sized from the screen it
 * is given. Accepting saves the start status and, only if that save reports success, dismisses the
 * dialog and starts SplashActivity again. Closing finishes the top activity instead.
 */
package com.rallevex.screenmirroring

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import cc.taylorzhang.singleclick.onSingleClick
import com.rallevex.screenmirroring.databinding.DialogPrivacyBinding
import com.rallevex.screenmirroring.utils.DefaultClickableSpan
import com.rallevex.screenmirroring.utils.SharedPreferencesUtil
import com.rallevex.screenmirroring.utils.buildSpannable
import com.rallevex.screenmirroring.utils.privacy_policy_url
import com.rallevex.screenmirroring.utils.user_agreement_url
import com.rallevex.screenmirroring.utils.viewBindingFragment
import java.util.Locale
import silladus.basic.BaseDialogFragment
import silladus.basic.util.ActivityStackManager
import silladus.basic.util.DrawableUtil

class PrivacyDialog : BaseDialogFragment(R.layout.dialog_privacy) {

    private val binding: DialogPrivacyBinding by viewBindingFragment()

    override fun getWindowWidth(screenWidth: Int): Int {
        // Leaves a 40dp margin on each side; for example, if 40dp converts to 110px, a 1080px
        // screen gives 1080 - 220 = 860px.
        return screenWidth - DrawableUtil.dp2px(requireContext(), 40f) * 2
    }

    override fun getWindowHeight(screenHeight: Int): Int {
        // Divides before multiplying, so the remainder is dropped first; for example, 1001 gives
        // 333 * 2 = 666, not 667.
        return screenHeight / 3 * 2
    }

    override fun getCancelable(): Boolean {
        // Returns false, so the user has to choose one of the two buttons below.
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.run {

            tvTitle.text = getString(R.string.app_name)

            // Replaces every literal "app_name" in the layout's text with the title just set.
            val content = binding.tvContent.text.toString()
                .replace("app_name", tvTitle.text.toString())

            binding.tvContent.text = content

            binding.tvTip.movementMethod = LinkMovementMethod.getInstance()
            // A color of 0 is fully transparent, so tapping a link shows no highlight behind it.
            binding.tvTip.highlightColor = 0

            val userAgreement = getString(R.string.user_agreement)
            val privacyPolicy = getString(R.string.privacy_policy)
            // The template receives the user agreement label first and the privacy policy label
            // second, in the default locale.
            val protocolTips = String.format(
                Locale.getDefault(),
                getString(
                    R.string.privacy_policy_and_user_agreement_tips,
                ), userAgreement, privacyPolicy
            )
            // The keys are the visible label texts. If both labels were equal, the second entry
            // would overwrite the first and only one link would remain.
            val protocol = hashMapOf<String, DefaultClickableSpan>()
            protocol[userAgreement] =
                DefaultClickableSpan(userAgreement, user_agreement_url)
            protocol[privacyPolicy] =
                DefaultClickableSpan(privacyPolicy, privacy_policy_url)

            tvTip.text = buildSpannable(protocolTips, protocol)


            tvFinish.onSingleClick {
                // If the save fails, nothing happens and the dialog stays open.
                if (SharedPreferencesUtil.System.saveAppStartStatus()) {
                    dismiss()
                    ActivityStackManager.getInstance()
                        .startNewActivity(SplashActivity::class.java)
                }
            }

            tvClose.onSingleClick {
                ActivityStackManager.getInstance().finishTopActivity()
            }
        }
    }
}
