/*
 * Property delegate that builds a view binding from its owner on first read, returns that cached
 * instance afterward, and forgets it on clear.
 */
package com.rallevex.screenmirroring.utils

import androidx.viewbinding.ViewBinding
import kotlin.reflect.KProperty

class LazyViewBindingProperty<in R, out V : ViewBinding>(
    private val viewBinder: (R) -> V,
) : ViewBindingProperty<R, V> {
    private var viewBinding: @UnsafeVariance V? = null

    override fun getValue(thisRef: R, property: KProperty<*>): V {
        return viewBinding ?: viewBinder(thisRef).also { this.viewBinding = it }
    }

    override fun clear() {
        viewBinding = null
    }
}
