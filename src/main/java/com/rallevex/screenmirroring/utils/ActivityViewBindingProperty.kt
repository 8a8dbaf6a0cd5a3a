/*
 * Ties a view binding to an activity's lifecycle by handing the base property the activity itself
 * as its lifecycle owner.
 */
package com.rallevex.screenmirroring.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding

class ActivityViewBindingProperty<A : ComponentActivity, V : ViewBinding>(viewBinder: (A) -> V) : LifecycleViewBindingProperty<A, V>(viewBinder) {
	override fun getLifecycleOwner(thisRef: A): LifecycleOwner {
		return thisRef
	}
}
