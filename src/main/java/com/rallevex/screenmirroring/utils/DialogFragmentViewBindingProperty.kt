/*
 * Picks the lifecycle owner for a dialog fragment's binding. That is the fragment itself when it
 * shows as a dialog, and otherwise its view lifecycle owner; if no view exists, it fails with an
 * explicit message.
 */
package com.rallevex.screenmirroring.utils

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding

class DialogFragmentViewBindingProperty<F : DialogFragment, V : ViewBinding>(viewBinder: (F) -> V) : LifecycleViewBindingProperty<F, V>(viewBinder) {
	override fun getLifecycleOwner(thisRef: F): LifecycleOwner {
		if (thisRef.showsDialog) return thisRef

		return try {
			thisRef.viewLifecycleOwner
		} catch (e: IllegalStateException) {
			error("Fragment doesn't have view associated with it or the view has been destroyed")
		}
	}
}
