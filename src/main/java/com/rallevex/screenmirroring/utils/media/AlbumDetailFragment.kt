/*
 * Shows one album's media in a grid built from the "name" and "data" arguments. Its title bar has
 * a back button, and both that button and system back swap this fragment for AlbumsFragment.
 * Tapping an item ends the hosting activity with result code 100 and that item's video URI.
 */
package com.rallevex.screenmirroring.utils.media

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isInvisible
import androidx.fragment.app.Fragment
import cc.taylorzhang.singleclick.onSingleClick
import com.drakeet.multitype.MultiTypeAdapter
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.databinding.FragmentAlbumsBinding
import com.rallevex.screenmirroring.utils.dp2px
import com.rallevex.screenmirroring.utils.getAppCompatColor
import com.rallevex.screenmirroring.utils.getAppCompatDrawable
import com.rallevex.screenmirroring.utils.viewBindingFragment
import silladus.basic.adapter.GridItemDecoration

class AlbumDetailFragment : Fragment(R.layout.fragment_album_detail) {
    private val binding by viewBindingFragment(FragmentAlbumsBinding::bind)
    private val adapter = MultiTypeAdapter()

    /**
     * Replaces whatever fills android.R.id.content instead of popping the back stack, so each
     * press creates a fresh AlbumsFragment.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            parentFragmentManager.beginTransaction()
                .replace(android.R.id.content, AlbumsFragment())
                .commit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so the callback is removed when this view is destroyed.
        requireActivity().onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, backPressCallback)

        // Missing arguments stop setup here and leave an empty list, but back handling is already
        // active.
        val bundle = arguments ?: return
        val name = bundle.getString("name") ?: return
        val data = bundle.getParcelableArrayList<MediaBean>("data") ?: return

        binding.titleBar.apply {

            btnLeft.icon = getAppCompatDrawable(R.drawable.ic_back)
            btnLeft.iconTint =
                ColorStateList.valueOf(getAppCompatColor(R.color.menu_label))
            btnLeft.onSingleClick { backPressCallback.handleOnBackPressed() }

            tvTitle.text = name

            tvTitle.setTextColor(getAppCompatColor(R.color.menu_label))
            btnRight.iconTint =
                ColorStateList.valueOf(getAppCompatColor(R.color.main))
            // Invisible keeps the button's space in the layout, unlike gone.
            btnRight.isInvisible = true
        }

        // Finishing is skipped when the fragment is detached and activity is null.
        adapter.register(MediaBean::class.java, VideoViewBinder {
            activity?.let { activity ->
                activity.setResult(100, Intent().setData(it.getVideoUri()))
                activity.finish()
            }
        })

        adapter.items = data

        binding.recyclerView.addItemDecoration(
            GridItemDecoration(0, dp2px(1f), 3)
        )

        binding.recyclerView.adapter = adapter
    }
}
