/*
 * Returns the host activity's default ViewModel factory on each invocation; requireActivity throws
 * while the fragment is detached.
 */
package com.rallevex.screenmirroring.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryProvider(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
