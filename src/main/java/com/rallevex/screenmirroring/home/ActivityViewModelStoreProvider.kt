/*
 * Returns the host activity's ViewModelStore, so ViewModels resolved through it are shared across
 * that activity's fragments.
 */
package com.rallevex.screenmirroring.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
