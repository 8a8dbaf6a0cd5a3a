/*
 * Holds a toggle row's label and its mutable checked state, which the binder updates on each
 * click.
 */
package com.rallevex.screenmirroring.setting

data class SwitchMenu(
    val label: String,
    var isChecked: Boolean
)
