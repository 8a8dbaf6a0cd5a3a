package com.rallevex.screenmirroring.video

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.rallevex.screenmirroring.databinding.FragmentNetVideoBinding

/**
 * Binds the existing view; requireView throws if there is none.
 */
val netVideoBinding2: (Fragment) -> ViewBinding = { fragment ->
    FragmentNetVideoBinding.bind(fragment.requireView())
}
