package com.rallevex.screenmirroring.common

/**
 * Single shared slot. showImpl sets it, and ActivityDialog reads it and clears it on destroy.
 */
internal var dialogDelegate: ActivityDialogDelegate? = null
