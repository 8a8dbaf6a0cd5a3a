/*
 * Renders each entry, a pair of label text and an Int turned into an icon through
 * appCompatDrawable, as a button in a MultiType RecyclerView list, and reports taps to the caller
 * with the entry and its position.
 */
package com.rallevex.screenmirroring.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cc.taylorzhang.singleclick.onSingleClick
import com.drakeet.multitype.ItemViewBinder
import com.rallevex.screenmirroring.databinding.ItemHomeBinding
import com.rallevex.screenmirroring.utils.appCompatDrawable

class HomeMenuViewBinder(private val onItemClick: (Pair<String, Int>, Int) -> Unit) :
    ItemViewBinder<Pair<String, Int>, HomeMenuViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: Pair<String, Int>) {
        holder.binding.button.apply {
            text = item.first
            icon = item.second.appCompatDrawable
            // onSingleClick is given an interval of 200, so rapid repeat taps on the same button
            // are filtered out.
            onSingleClick(200) {
                // The position is read at tap time rather than bind time, so it reflects where the
                // row is now.
                onItemClick.invoke(item, holder.adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(ItemHomeBinding.inflate(inflater))
    }

    class ViewHolder(val binding: ItemHomeBinding) : RecyclerView.ViewHolder(binding.root)
}
