/*
 * Read-only view binding delegate that can also discard its binding through clear.
 */
package com.rallevex.screenmirroring.utils

import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty

interface ViewBindingProperty<in R, out V : ViewBinding> : ReadOnlyProperty<R, V> {
    fun clear()
}
