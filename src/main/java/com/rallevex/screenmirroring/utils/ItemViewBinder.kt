/*
 * Narrows the MultiType item binder so its holders carry a ViewBinding.
 */
package com.rallevex.screenmirroring.utils

import androidx.viewbinding.ViewBinding

abstract class ItemViewBinder<T, V: ViewBinding> : com.drakeet.multitype.ItemViewBinder<T, ViewHolder<V>>()
