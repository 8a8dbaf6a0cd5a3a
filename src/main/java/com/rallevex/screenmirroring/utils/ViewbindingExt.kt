/*
 * Wraps any view binding in a ViewHolder holding that binding.
 */
package com.rallevex.screenmirroring.utils

import androidx.viewbinding.ViewBinding

fun <T : ViewBinding> T.bindToViewHolder(): ViewHolder<T> = ViewHolder(this)
