/*
 * Supplies the content of a recommend dialog hosted by `ActivityDialog`. `onCreate` inflates the
 * layout, narrows the window, and wires three buttons, each of which closes the host activity. The
 * binding is dropped in `onDestroy` so the delegate does not hold the view tree.
 */
package com.rallevex.screenmirroring.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cc.taylorzhang.singleclick.onSingleClick

import com.blankj.utilcode.util.ToastUtils
import com.rallevex.screenmirroring.databinding.DialogRecommendBinding
import com.rallevex.screenmirroring.setting.FeedbackActivity
import com.rallevex.screenmirroring.setting.SettingActivity
import com.rallevex.screenmirroring.utils.dp2px

class RecommendDialog : ActivityDialogDelegate {
    private var binding: DialogRecommendBinding? = null

    override fun onCreate(savedInstanceState: Bundle?, activity: Activity) {
        binding = DialogRecommendBinding.inflate(activity.layoutInflater)
        binding?.let { binding ->
            activity.setContentView(binding.root)
            activity.window.attributes = activity.window.attributes.apply {
                // The window width is the screen width minus the `68f.dp2px` margin on each side.
                // For example, if that margin is 204 px, a 1080 px screen gives 672 px.
                width = activity.resources.displayMetrics.widthPixels - 68f.dp2px * 2
            }
            binding.btnComment.onSingleClick {
                try {
                    activity.startActivity(SettingActivity.rate())
                    activity.finish()
                } catch (e: Exception) {
                    ToastUtils.showShort(e.message.toString())
                }
            }
            binding.btnFeedback.onSingleClick {
                activity.startActivity(Intent(activity, FeedbackActivity::class.java))
                activity.finish()
            }
            binding.btnCancel.onSingleClick {
                activity.finish()
            }
        }
    }

    override fun onDestroy() {
        binding = null
    }
}
