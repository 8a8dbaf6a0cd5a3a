/*
 * Binds Album items into list rows for a MultiTypeAdapter. Each row gets a Glide thumbnail from
 * the album's first item, the album name and its item count. A tap forwards the bound album to the
 * optional callback given at construction.
 */
package com.rallevex.screenmirroring.utils.media

import android.view.LayoutInflater
import android.view.ViewGroup
import cc.taylorzhang.singleclick.onSingleClick
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.rallevex.screenmirroring.GlideApp
import com.rallevex.screenmirroring.databinding.ItemAlbumsBinding
import com.rallevex.screenmirroring.utils.ItemViewBinder
import com.rallevex.screenmirroring.utils.ViewHolder
import com.rallevex.screenmirroring.utils.bindToViewHolder
import com.rallevex.screenmirroring.utils.dp2px

class AlbumsViewBinder(private val onItemClick: ((Album) -> Unit)? = null) :
    ItemViewBinder<Album, ItemAlbumsBinding>() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater, parent: ViewGroup
    ): ViewHolder<ItemAlbumsBinding> {
        // attachToParent is false because the RecyclerView attaches the row itself.
        return ItemAlbumsBinding.inflate(inflater, parent, false).bindToViewHolder()
    }

    override fun onBindViewHolder(holder: ViewHolder<ItemAlbumsBinding>, item: Album) {
        holder.binding.apply {
            // Glide applies CenterCrop first and then rounds the corners by 8dp, so the corners
            // are cut from the already cropped image.
            GlideApp.with(root.context).asDrawable().load(item.data.first().originalPath)
                .apply(
                    RequestOptions.bitmapTransform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(dp2px(8f))
                        )
                    )
                ).into(ic)

            tvTitle.text = item.name
            // The string template turns the numeric size into text.
            tvNum.text = "${item.size}"
            // The listener is set again on each bind, so it captures the album currently in this
            // row. With no callback, a tap does nothing.
            root.onSingleClick(200) {
                onItemClick?.invoke(item)
            }
        }
    }
}
