/*
 * Binds each MediaBean to a music row showing its rank, title, artist and album, and duration,
 * with every text view and the tag view following isChecked. A row click flips that item's check
 * and rebinds it. It then clears the check on the row clicked before, whose position is held in
 * preSelectPos. Finally it passes the item to the optional callback.
 */
package com.rallevex.screenmirroring.music

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.rallevex.screenmirroring.databinding.ItemMusicBinding
import com.rallevex.screenmirroring.utils.ItemViewBinder
import com.rallevex.screenmirroring.utils.ViewHolder
import com.rallevex.screenmirroring.utils.bindToViewHolder
import com.rallevex.screenmirroring.utils.media.MediaBean

class MusicViewBinder(private val onItemClick: ((MediaBean) -> Unit)? = null) :
    ItemViewBinder<MediaBean, ItemMusicBinding>() {

    /**
     * The adapter position of the last clicked row, or -1 before any click.
     */
    private var preSelectPos = -1

    override fun onBindViewHolder(holder: ViewHolder<ItemMusicBinding>, item: MediaBean) {
        holder.binding.apply {
            cbRank.isChecked = item.isChecked
            // The rank is one-based: position 0 shows "1".
            cbRank.text = (holder.adapterPosition + 1).toString()
            vTag.isVisible = item.isChecked
            cbTitle.text = item.title
            cbTitle.isChecked = item.isChecked

            // Artist and album are joined by a middle dot.
            cbArtist.text = "${item.artist}·${item.album}"
            cbArtist.isChecked = item.isChecked

            tvDuration.text = CommonUtil.stringForTime(item.duration)

            holder.itemView.tag = holder.adapterPosition

            holder.itemView.setOnClickListener {
                item.isChecked = !item.isChecked
                // Read inside the listener, so the position is current at click time and not stale
                // from binding.
                val pos = holder.adapterPosition
                adapter.notifyItemChanged(pos)

                // Uncheck the previously selected item
                if (preSelectPos != -1 && preSelectPos != pos) {
                    (adapterItems[preSelectPos] as? MediaBean)?.isChecked = false
                    adapter.notifyItemChanged(preSelectPos)
                }

                // This is stored even when the click unchecked the row. For example, clicking row
                // 5 twice leaves preSelectPos at 5 with nothing checked, and a later click on row
                // 2 does not touch row 5 again.
                preSelectPos = pos

                onItemClick?.invoke(item)
            }
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder<ItemMusicBinding> {
        return ItemMusicBinding.inflate(inflater, parent, false).bindToViewHolder()
    }
}
