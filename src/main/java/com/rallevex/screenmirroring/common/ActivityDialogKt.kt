package com.rallevex.screenmirroring.common

/**
 * Single shared slot. showImpl sets it, and ActivityDialog reads it and clears it on a destroy that
 * is not a configuration change.
 */
internal var dialogDelegate: ActivityDialogDelegate? = null
