/*
 * Ties the cached binding to the fragment's view lifecycle rather than the fragment's own, so the
 * binding is dropped when the view is destroyed.
 */
package com.rallevex.screenmirroring.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding

/**
 * Scopes the binding to the fragment's view: a new view gets a new binding.
 */
class FragmentViewBindingProperty<in F : Fragment, out V : ViewBinding>(viewBinder: (F) -> V) :
    LifecycleViewBindingProperty<F, V>(viewBinder) {
    override fun getLifecycleOwner(thisRef: F): LifecycleOwner = thisRef.viewLifecycleOwner
}
