/*
 * Binds IntentMenu items into the shared settings row layout, showing the arrow and hiding the
 * checkbox. Taps go to the caller's callback; the binder never starts the intent itself.
 */
package com.rallevex.screenmirroring.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cc.taylorzhang.singleclick.onSingleClick
import com.rallevex.screenmirroring.databinding.ItemSettingMenuBinding
import com.rallevex.screenmirroring.utils.ItemViewBinder
import com.rallevex.screenmirroring.utils.ViewHolder
import com.rallevex.screenmirroring.utils.bindToViewHolder

/**
 * A settings row with the arrow; a tap hands its menu to onItemClick.
 */
class IntentMenuViewBinder(
    private val onItemClick: (intentMenu: IntentMenu) -> Unit
) : ItemViewBinder<IntentMenu, ItemSettingMenuBinding>() {

    override fun onBindViewHolder(holder: ViewHolder<ItemSettingMenuBinding>, item: IntentMenu) {
        holder.binding.run {
            tvName.text = item.label
            // Both visibilities are set on every bind, so a recycled row always ends up with the
            // arrow shown and the checkbox hidden.
            ivGoto.visibility = View.VISIBLE
            cb.visibility = View.GONE
            // The listener is replaced on each bind, so a tap reports the item bound now.
            root.onSingleClick { onItemClick(item) }
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder<ItemSettingMenuBinding> {
        // Not attached here, because RecyclerView adds the row itself.
        return ItemSettingMenuBinding.inflate(inflater, parent, false).bindToViewHolder()
    }
}
