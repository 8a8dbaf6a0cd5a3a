package com.rallevex.screenmirroring.home

import androidx.fragment.app.Fragment

internal class FragmentHomeBindingFactory2 : (Fragment) -> com.rallevex.screenmirroring.databinding.FragmentHomeBinding {
    override fun invoke(fragment: Fragment): com.rallevex.screenmirroring.databinding.FragmentHomeBinding {
        // Binding is valid only while the fragment's view exists, since requireView throws
        // otherwise.
        return com.rallevex.screenmirroring.databinding.FragmentHomeBinding.bind(fragment.requireView())
    }
}
