/*
 * Binds SelectDevice items to icon and checkbox rows and keeps a single selection: a click
 * unchecks every other SelectDevice in the adapter, checks the clicked one, redraws the old and
 * new rows, then hands the item to the callback.
 */
package com.rallevex.screenmirroring.home

import android.view.LayoutInflater
import android.view.ViewGroup
import cc.taylorzhang.singleclick.onSingleClick
import com.rallevex.screenmirroring.databinding.ItemDeviceBinding
import com.rallevex.screenmirroring.utils.ItemViewBinder
import com.rallevex.screenmirroring.utils.ViewHolder
import com.rallevex.screenmirroring.utils.bindToViewHolder

class DeviceViewBinder(private val onItemClick: (SelectDevice) -> Unit) :
    ItemViewBinder<SelectDevice, ItemDeviceBinding>() {

    /**
     * Adapter index of the item that was checked before the latest click; if no item is checked,
     * it keeps its last value, starting at 0.
     */
    private var preSelectIndex = 0

    override fun onBindViewHolder(holder: ViewHolder<ItemDeviceBinding>, item: SelectDevice) {
        holder.binding.ic.setImageResource(item.icRes)
        holder.binding.cb.apply {
            isChecked = item.isChecked
            text = item.label
        }
        holder.itemView.onSingleClick(200) {
            adapterItems.forEachIndexed { index, deviceItem ->
                if (deviceItem is SelectDevice) {
                    if (deviceItem.isChecked) preSelectIndex = index
                    deviceItem.isChecked = deviceItem === item
                }
            }
            // If the clicked row was already checked, the same position is notified twice.
            adapter.notifyItemChanged(preSelectIndex)
            adapter.notifyItemChanged(holder.adapterPosition)
            onItemClick(item)
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder<ItemDeviceBinding> =
        ItemDeviceBinding.inflate(inflater, parent, false).bindToViewHolder()
}
