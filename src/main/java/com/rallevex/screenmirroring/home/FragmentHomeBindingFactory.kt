/*
 * Binds a fragment's current root view as FragmentHomeBinding. HomeFragment passes an instance to
 * the property behind its binding field, and each call binds the view again.
 */
package com.rallevex.screenmirroring.home

import androidx.fragment.app.Fragment

internal class FragmentHomeBindingFactory : (Fragment) -> com.rallevex.screenmirroring.databinding.FragmentHomeBinding {
    override fun invoke(fragment: Fragment): com.rallevex.screenmirroring.databinding.FragmentHomeBinding {
        // The binding is valid only while the fragment's view exists: requireView throws before
        // onCreateView returns a view or after the view is destroyed.
        return com.rallevex.screenmirroring.databinding.FragmentHomeBinding.bind(fragment.requireView())
    }
}
