/*
 * A named group of media items, with size carried separately from data.
 */
package com.rallevex.screenmirroring.utils.media

data class Album(
    val name: String,
    val size: Int,
    val data: List<MediaBean>
)
