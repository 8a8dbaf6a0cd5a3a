/*
 * Caches the binding viewBinder creates on first read. On that read it registers an observer so
 * the owner's destruction clears the cache. A read after clearing creates a fresh binding and a
 * fresh observer, so each owner lifecycle gets its own.
 */
package com.rallevex.screenmirroring.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.reflect.KProperty

/**
 * Keeps the binding while the owner that getLifecycleOwner names lives, and drops it when that
 * owner is destroyed.
 */
abstract class LifecycleViewBindingProperty<in R : Any, out V : ViewBinding>(
    private val viewBinder: (R) -> V
) : ViewBindingProperty<R, V> {

    private var viewBinding: @UnsafeVariance V? = null

    protected abstract fun getLifecycleOwner(thisRef: R): LifecycleOwner

    override fun getValue(thisRef: R, property: KProperty<*>): V {
        // A cached binding returns at once without touching the lifecycle.
        viewBinding?.let { return it }
        val binding = viewBinder(thisRef)
        // Registered only when a binding is created, so there is one observer per binding.
        getLifecycleOwner(thisRef).lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Cleared after the destroy callbacks, which may still read the binding.
                Handler(Looper.getMainLooper()).post { clear() }
            }
        })
        viewBinding = binding
        return binding
    }

    /**
     * Also called directly by users of ViewBindingProperty to drop the binding early.
     */
    override fun clear() {
        viewBinding = null
    }
}
