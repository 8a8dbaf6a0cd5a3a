/*
 * Finds videos on the IO dispatcher, groups them by parent folder into Album entries and publishes
 * them through a StateFlow. Each getVideos call launches its own load, and the one that finishes
 * last sets the value.
 */
package com.rallevex.screenmirroring.utils.media

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import silladus.basic.util.AppContext

class MediaViewModel : ViewModel() {

    // Null until the first load ends, so that a load that finds no videos is still seen.
    private val _videoStateFlow = MutableStateFlow<List<Album>?>(null)
    private val videoStateFlow: StateFlow<List<Album>?> = _videoStateFlow

    fun getVideoStateFlow(): StateFlow<List<Album>?> {
        return videoStateFlow
    }

    fun getVideos() {
        // 异步获取
        viewModelScope.launch(context = Dispatchers.IO) {
            val videoList = MediaUtils.getMediaWithVideoList(AppContext.get(), 1, 1)
            // 分文件夹
            val map: Map<String?, List<MediaBean>> =
                videoList.groupBy { File(it.originalPath).parent }
                    .filter { it.value.isNotEmpty() }

            val folderList = map.map { entry ->
                entry.key?.let {
                    // Only the last path segment names the album, so same-named folders in
                    // different places give separate albums with equal names.
                    val albumName = File(it).name
                    Album(albumName, entry.value.size, entry.value)
                }
            }.filterNotNull()
            _videoStateFlow.value = folderList
        }
    }
}
