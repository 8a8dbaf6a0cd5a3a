/*
 * Shows a non-cancelable dialog, narrower than the screen by 40dp on each side, asking the user to
 * grant the floating window permission. Both buttons dismiss it, and the confirm button calls
 * startAppSettings first. The optional block runs last in onViewCreated, so a caller can override
 * the texts and views set here.
 */
package com.rallevex.screenmirroring.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cc.taylorzhang.singleclick.onSingleClick
import com.rallevex.screenmirroring.databinding.DialogShowPermissionBinding
import silladus.basic.BaseDialogFragment
import silladus.basic.util.DrawableUtil

class ShowPermissionDialog : BaseDialogFragment() {

    private lateinit var binding: DialogShowPermissionBinding

    /**
     * Must be assigned before the view is created, because onViewCreated is the only place it is
     * invoked.
     */
    var block: ((DialogShowPermissionBinding) -> Unit)? = null

    override fun getCancelable(): Boolean {
         return false
    }


    override fun getWindowWidth(screenWidth: Int): Int {
        return (screenWidth - DrawableUtil.dp2px(requireContext(), 40f) * 2)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DialogShowPermissionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.run {
            tvContent.text ="开启悬浮球需要浮窗权限，请前往开启"
            tvCancel.text ="已开启"
            tvFinish.text ="去开启"
            tvFinish.onSingleClick {
                startAppSettings()
                dismiss()
            }
            tvCancel.onSingleClick {
                dismiss()
            }
            block?.let { it(this) }
        }
    }
}
