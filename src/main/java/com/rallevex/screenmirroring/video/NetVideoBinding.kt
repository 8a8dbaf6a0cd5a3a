package com.rallevex.screenmirroring.video

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.rallevex.screenmirroring.databinding.FragmentNetVideoBinding

/**
 * Binds the existing view; requireView throws when the fragment currently has no view.
 */
val netVideoBinding: (Fragment) -> ViewBinding = { fragment ->
    FragmentNetVideoBinding.bind(fragment.requireView())
}
