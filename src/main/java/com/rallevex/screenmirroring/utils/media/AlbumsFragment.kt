/*
 * Shows the user's video albums in a list and lets them pick one, with an extension that builds a
 * playable URI for a media item. The list comes from the activity-scoped MediaViewModel's state
 * flow, which is collected before getVideos() asks for loading, so the first non-null list fills
 * the adapter and closes the progress dialog. Picking an album replaces the activity content with
 * AlbumDetailFragment, passing the album's name and items. Back press and the close button both
 * finish the activity.
 */
package com.rallevex.screenmirroring.utils.media

import android.app.ProgressDialog
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cc.taylorzhang.singleclick.onSingleClick
import com.drakeet.multitype.MultiTypeAdapter
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.databinding.FragmentAlbumsBinding
import com.rallevex.screenmirroring.utils.getAppCompatColor
import com.rallevex.screenmirroring.utils.getAppCompatDrawable
import com.rallevex.screenmirroring.utils.viewBindingFragment
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import java.io.File

class AlbumsFragment : Fragment(R.layout.fragment_albums) {
    private val binding by viewBindingFragment(FragmentAlbumsBinding::bind)
    private var dialog: ProgressDialog? = null
    val viewModel by activityViewModels<MediaViewModel>()
    val adapter = MultiTypeAdapter()

    /**
     * Enabled from the start, so back always finishes the activity instead of popping fragments.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            activity?.finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so the callback is removed when this view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)
        binding.titleBar.btnLeft.apply {
            icon = getAppCompatDrawable(R.drawable.ic_close)
            iconTint = ColorStateList.valueOf(getAppCompatColor(R.color.menu_label))
            onSingleClick {
                // The close button reuses the back behaviour, so both exits stay identical.
                backPressCallback.handleOnBackPressed()
            }
        }

        binding.titleBar.tvTitle.apply {
            text = getString(R.string.select_album)
            setTextColor(getAppCompatColor(R.color.menu_label))
        }

        binding.titleBar.btnRight.apply {
            iconTint = ColorStateList.valueOf(getAppCompatColor(R.color.main))
            // INVISIBLE rather than GONE keeps the button's space in the title bar.
            visibility = View.INVISIBLE
        }

        // The transaction replaces android.R.id.content and is not added to the back stack.
        adapter.register(AlbumsViewBinder {
            parentFragmentManager.beginTransaction()
                .replace(
                    android.R.id.content, AlbumDetailFragment().apply {
                        arguments = Bundle().apply {
                            putString("name", it.name)
                            // The detail fragment receives the album's name under "name" and its
                            // items under "data".
                            putParcelableArrayList("data", it.data as ArrayList<MediaBean>)
                        }
                    })
                .commit()
        })
        binding.recyclerView.adapter = adapter

        lifecycleScope.launch {
            // Collection runs only while the fragment is started and restarts on return, so the
            // latest list is applied again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getVideoStateFlow().filterNotNull().collect {
                    // The first loaded list ends the loading dialog.
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                    adapter.items = it
                    // The whole list is swapped at once, so every row is rebound.
                    adapter.notifyDataSetChanged()
                }
            }
        }
        dialog = ProgressDialog(requireActivity()).apply {
            // The user cannot dismiss the dialog; only the collector or onDestroyView closes it.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        // The dialog shows only when the activity-scoped view model has not loaded the videos yet.
        // Posting delays it until the view is attached, by when a quick load may have ended.
        if (viewModel.getVideoStateFlow().value == null) {
            binding.root.post {
                if (viewModel.getVideoStateFlow().value == null) {
                    dialog?.show()
                }
            }
        }
        viewModel.getVideos()
    }

    override fun onDestroyView() {
        // Dismissed here so a dialog that is still showing does not outlive the view.
        dialog?.dismiss()
        super.onDestroyView()
    }
}

// Content URI from MediaStore on Android 10+, plain file URI before that
fun MediaBean.getVideoUri(): Uri {
    // For example, an id of 42 on Android 10+ gives the video content URI with "42" appended as
    // its last path segment.
    val uri: Uri
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id.toString())
            .build()
    } else {
        uri = Uri.fromFile(File(originalPath))
    }
    return uri
}
