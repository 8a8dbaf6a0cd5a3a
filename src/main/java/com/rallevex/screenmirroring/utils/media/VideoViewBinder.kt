/*
 * Fills a video grid cell from a MediaBean: Glide loads a center-cropped image from the file path,
 * the duration text comes from the file's metadata, and clicks go to itemClickLister.
 * onCreateViewHolder inflates ItemVideoBinding once per cell, and onBindViewHolder refills it on
 * every bind.
 */
package com.rallevex.screenmirroring.utils.media

import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.ViewGroup
import cc.taylorzhang.singleclick.onSingleClick
import com.rallevex.screenmirroring.GlideApp
import com.rallevex.screenmirroring.databinding.ItemVideoBinding
import com.rallevex.screenmirroring.utils.DateUtil
import com.rallevex.screenmirroring.utils.ItemViewBinder
import com.rallevex.screenmirroring.utils.ViewHolder
import com.rallevex.screenmirroring.utils.bindToViewHolder

class VideoViewBinder(
    private val itemClickLister: (MediaBean) -> Unit
) : ItemViewBinder<MediaBean, ItemVideoBinding>() {

    override fun onBindViewHolder(holder: ViewHolder<ItemVideoBinding>, item: MediaBean) {
        holder.binding.run {
            GlideApp.with(root.context)
                .load(item.originalPath)
                .centerCrop()
                .into(ic)
            tvTime.text = getVideoDuration(item.originalPath)
            // The listener is set again on every bind, so a recycled cell reports its current item
            // and not the one it showed before.
            root.onSingleClick(200) {
                itemClickLister(item)
            }
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder<ItemVideoBinding> {
        return ItemVideoBinding.inflate(inflater, parent, false).bindToViewHolder()
    }

    /**
     * Returns "" when the file can't be opened or the duration isn't a number, and a missing
     * duration key formats as 0 ms. The release call in finally frees the retriever on both paths.
     */
    private fun getVideoDuration(videoPath: String): String {
        var duration = ""
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(videoPath)
            duration =
                DateUtil.stringForTime(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L)
        } catch (e: Exception) {
            duration = ""
        } finally {
            mmr.release()
        }
        return duration
    }
}
