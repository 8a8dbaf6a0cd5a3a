/*
 * Shows one picked video and keeps a cast device in step with what the user does in the local
 * player, through the activity-scoped HomeViewModel. onViewCreated reads the "data" Uri list from
 * the arguments, then fills the title bar, loads a thumbnail and sets up the GSY player. The
 * player's callbacks forward start, resume, pause and seek to the view model. A collector swaps
 * the device icon as deviceFlow changes, and onDestroy stops the cast.
 */
package com.rallevex.screenmirroring.video

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import cc.taylorzhang.singleclick.onSingleClick

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.rallevex.screenmirroring.GlideApp
import com.rallevex.screenmirroring.MobClickConfig
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.databinding.FragmentVideoBinding
import com.rallevex.screenmirroring.home.HomeViewModel
import com.rallevex.screenmirroring.home.backToHome
import com.rallevex.screenmirroring.home.SelectDeviceDialog
import com.rallevex.screenmirroring.utils.Util
import com.rallevex.screenmirroring.utils.getAppCompatColor
import com.rallevex.screenmirroring.utils.getAppCompatDrawable
import com.rallevex.screenmirroring.utils.viewBindingFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import silladus.basic.util.AppContext

class VideoFragment : Fragment(R.layout.fragment_video) {

    private val binding by viewBindingFragment(FragmentVideoBinding::bind)
    private val viewModel: HomeViewModel by activityViewModels()
    private var list: List<Uri> = mutableListOf()

    /**
     * Enabled from creation. The close button calls it too, so both exits report the same event
     * and go home the same way.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = backToHome("VideoCastPageTap")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered against the view lifecycle, so the callback is dropped when the view is
        // destroyed and a recreated view adds it once again.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)
        viewLifecycleOwner.lifecycle.addObserver(viewModel.videoSystemBarConfig)
        // With no arguments, none of the player setup runs; only the device icon collector below
        // starts. An empty list makes first() throw, and only that first Uri is played.
        val data = arguments?.getParcelableArrayList<Uri>("data")
        if (data != null) {
            list = data
            val uri = data.first()

            with(binding) {
                // Glide request builder used further down by load(uri) to draw the video
                // thumbnail.
                with(GlideApp.with(this@VideoFragment).asDrawable()) {

                    with(titleBar) {
                        btnLeft.setIcon(getAppCompatDrawable(R.drawable.ic_close))
                        btnLeft.onSingleClick {
                            backPressCallback.handleOnBackPressed()
                        }

                        // The display name is looked up off the main thread through DocumentFile.
                        // When no name is found, the title is set to null and shows blank.
                        lifecycleScope.launch {
                            tvTitle.text = withContext(Dispatchers.IO) {
                                DocumentFile.fromSingleUri(AppContext.get(), uri)?.name
                            }
                        }
                        btnRight.setIconTint(ColorStateList.valueOf(getAppCompatColor(R.color.main)))
                        btnRight.onSingleClick(200, false) {
                            SelectDeviceDialog().show(
                                parentFragmentManager, "SelectDeviceDialog"
                            )
                            MobClickConfig.onEvent("LinkDevicePopupsEnter", "视频")
                            MobClickConfig.onEvent("VideoCastPageTap", "选择设备")
                        }
                    }
                    val sampleCallBack = object : GSYSampleCallBack() {
                        // Starts local playback via super, then asks the view model to cast the
                        // same Uri.
                        override fun onClickStartIcon(url: String?, vararg objects: Any?) {
                            super.onClickStartIcon(url, *objects)
                            viewModel.play(uri)
                            MobClickConfig.onEvent("VideoCastPageTap", "播放")
                        }

                        // Resume and stop only forward to the view model, so the remote device
                        // follows the local play and pause buttons.
                        override fun onClickResume(url: String?, vararg objects: Any?) {
                            viewModel.resume()
                            MobClickConfig.onEvent("VideoCastPageTap", "播放")
                        }

                        override fun onClickStop(url: String?, vararg objects: Any?) {
                            viewModel.pause()
                            MobClickConfig.onEvent("VideoCastPageTap", "暂停")
                        }

                        // Sends the player's current progress as the seek target. If the local
                        // player is not playing after the seek, the remote is paused too, so both
                        // stay in the same state.
                        override fun onClickSeekbar(url: String?, vararg objects: Any?) {
                            viewModel.seekTo(binding.videoPlayer.progress)
                            if (!binding.videoPlayer.isInPlayingState) {
                                viewModel.pause()
                            }
                        }
                    }
                    val imageView = ImageView(requireContext())
                    // The thumbnail fills the player.
                    imageView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    load(uri).into(imageView)

                    videoPlayer.apply {
                        isLooping = false
                        setVideoAllCallBack(sampleCallBack)
                        setIsTouchWiget(false)
                        // The Uri is turned into a real file path before it is handed to the
                        // player.
                        setUp(Util.getRealPathFromUriAboveApi19(AppContext.get(), uri), true, "")
                        thumbImageView = imageView
                        VideoAutoSafeStopper.attach(this@VideoFragment, this)
                    }
                }
            }
        }

        // Collects only while STARTED and restarts on return. Any non-null device shows the
        // connected icon; null shows the mirroring icon.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.deviceFlow.collect {
                    binding.titleBar.btnRight.setIcon(
                        getAppCompatDrawable(if (it != null) R.drawable.ic_dlna_connected else R.drawable.ic_mirroring)
                    )
                }
            }
        }
    }

    /**
     * Stops casting in onDestroy rather than onDestroyView, so a view that is only recreated keeps
     * the cast running.
     */
    override fun onDestroy() {
        viewModel.stop()
        super.onDestroy()
    }

}
