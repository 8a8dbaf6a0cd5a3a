/*
 * Holds one selectable list entry: icon resource, label, mutable check state, optional payload.
 */
package com.rallevex.screenmirroring.home

data class SelectDevice(
    val icRes: Int,
    val label: String,
    var isChecked: Boolean = false,
    val data: Any? = null,
)
