/*
 * Binds an Image to a list cell: Glide loads its Uri into the image view, and the checkbox and
 * overlay mask both follow isChecked. No click handling is attached here, so a change to isChecked
 * shows only after the item is bound again.
 */
package com.rallevex.screenmirroring.photo

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.rallevex.screenmirroring.GlideApp
import com.rallevex.screenmirroring.databinding.ItemImageBinding
import com.rallevex.screenmirroring.utils.ItemViewBinder
import com.rallevex.screenmirroring.utils.ViewHolder
import com.rallevex.screenmirroring.utils.bindToViewHolder

class ImageViewBinder : ItemViewBinder<Image, ItemImageBinding>() {

    override fun onBindViewHolder(holder: ViewHolder<ItemImageBinding>, item: Image) {
        holder.binding.apply {
            // The request is tied to the item view's context, so Glide follows that context's
            // lifecycle.
            GlideApp.with(holder.itemView.context)
                .load(item.uri)
                .into(ivContent)
            cb.isChecked = item.isChecked
            vMask.isVisible = item.isChecked
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder<ItemImageBinding> {
        // Passing the parent with attachToParent false lets the root take layout params from the
        // RecyclerView without being added to it.
        return ItemImageBinding.inflate(inflater, parent, false).bindToViewHolder()
    }
}
