package com.rallevex.screenmirroring

/**
 * Marks the app's own activities.
 */
interface IAct
