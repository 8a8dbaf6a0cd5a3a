/*
 * Binds a SwitchMenu to the settings row layout by hiding the arrow and showing the checkbox with
 * the item's stored state. It then reports each user click to the callback supplied by the
 * activity, along with the item and its new state.
 */
package com.rallevex.screenmirroring.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rallevex.screenmirroring.databinding.ItemSettingMenuBinding
import com.rallevex.screenmirroring.utils.ItemViewBinder
import com.rallevex.screenmirroring.utils.ViewHolder
import com.rallevex.screenmirroring.utils.bindToViewHolder

class SwitchMenuViewBinder(
        private val onCheckChanged: (switchMenu: SwitchMenu, isChecked: Boolean) -> Unit
) : ItemViewBinder<SwitchMenu, ItemSettingMenuBinding>() {

    override fun onBindViewHolder(
        holder: ViewHolder<ItemSettingMenuBinding>,
        item: SwitchMenu
    ) {
        holder.binding.run {
            tvName.text = item.label
            ivGoto.visibility = View.GONE
            cb.run {
                visibility = View.VISIBLE
                // Setting isChecked here does not trigger the click listener, so rebinding a
                // recycled row never reports a change on its own.
                isChecked = item.isChecked
                setOnClickListener {
                    // By click time the checkbox has already toggled, so this passes the new
                    // state, which the item keeps for the next bind.
                    item.isChecked = holder.binding.cb.isChecked
                    onCheckChanged.invoke(item, holder.binding.cb.isChecked)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder<ItemSettingMenuBinding> {
        // attachToRoot is false because RecyclerView attaches the row to the list itself.
        return ItemSettingMenuBinding.inflate(inflater, parent, false).bindToViewHolder()
    }
}
