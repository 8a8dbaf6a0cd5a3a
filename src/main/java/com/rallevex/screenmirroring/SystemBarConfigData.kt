/*
 * One system bar style, used as the `from` and `to` states of StatusBarStyleAutoSwitch.
 */
package com.rallevex.screenmirroring

data class SystemBarConfigData(
    val lightStatusBar: Boolean,
    val statusBarColor: Int,
    val lightNavBar: Boolean,
    val navBarColor: Int,
)
