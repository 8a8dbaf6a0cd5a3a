/*
 * Pairs an image Uri with a mutable selection flag for list display.
 */
package com.rallevex.screenmirroring.photo

import android.net.Uri

data class Image(
    val uri: Uri,
    var isChecked: Boolean = false,
)
