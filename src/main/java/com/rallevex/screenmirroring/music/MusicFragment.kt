/*
 * Lists audio tracks in a four-column grid and plays a tapped track in an embedded player while
 * also handing its content URI to the activity-scoped view model. The player's resume, stop and
 * seek clicks are forwarded to the same view model, so its playback follows the local controls.
 * Two coroutines, each collecting only while the fragment is started, keep the title bar's device
 * icon and the adapter's items current. Loading is requested once those collectors are launched,
 * and the view model is stopped only when the fragment itself is destroyed.
 */
package com.rallevex.screenmirroring.music

import android.content.res.ColorStateList
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cc.taylorzhang.singleclick.onSingleClick
import com.drakeet.multitype.MultiTypeAdapter
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.rallevex.ads.AdsInstance
import com.rallevex.screenmirroring.MobClickConfig
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.ad.AdParameterContext
import com.rallevex.screenmirroring.databinding.FragmentMusicBinding
import com.rallevex.screenmirroring.home.HomeViewModel
import com.rallevex.screenmirroring.home.backToHome
import com.rallevex.screenmirroring.home.SelectDeviceDialog
import com.rallevex.screenmirroring.utils.DialogFragmentViewBindingProperty
import com.rallevex.screenmirroring.utils.FragmentViewBindingProperty
import com.rallevex.screenmirroring.utils.Util
import com.rallevex.screenmirroring.utils.ViewBindingProperty
import com.rallevex.screenmirroring.utils.dp2px
import com.rallevex.screenmirroring.utils.getAppCompatColor
import com.rallevex.screenmirroring.utils.getAppCompatDrawable
import com.rallevex.screenmirroring.utils.layoutBannerAd
import com.rallevex.screenmirroring.utils.media.MediaBean
import com.rallevex.screenmirroring.video.VideoAutoSafeStopper
import kotlinx.coroutines.launch
import silladus.basic.adapter.GridItemDecoration
import silladus.basic.util.AppContext

class MusicFragment : Fragment(R.layout.fragment_music) {

    // Dialog fragments bind through a dialog-aware property, plain fragments through the view one
    private val binding: FragmentMusicBinding by if ((this as Fragment) is DialogFragment) {
        DialogFragmentViewBindingProperty { fragment: Fragment -> FragmentMusicBinding.bind(fragment.requireView()) } as ViewBindingProperty<Fragment, FragmentMusicBinding>
    } else {
        FragmentViewBindingProperty<Fragment, FragmentMusicBinding> { fragment: Fragment -> FragmentMusicBinding.bind(fragment.requireView()) }
    }
    /**
     * Scoped to the activity, so device and music state are shared with other fragments of that
     * activity.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    internal val adapter = MultiTypeAdapter()

    /**
     * Enabled from creation; the close button calls it directly, so both exits leave through the
     * same home navigation.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = backToHome("MusicCastPageTap")
    }

    /**
     * Holds the latest musicFlow emission, which is also the adapter's item list.
     */
    internal var list: List<MediaBean> = listOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tying the callback to the view lifecycle removes it when the view is destroyed, so a
        // recreated view does not stack handlers.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressCallback
        )


        binding.titleBar.btnLeft.apply {
            icon = getAppCompatDrawable(R.drawable.ic_close)
            iconTint = ColorStateList.valueOf(getAppCompatColor(R.color.menu_label))
            onSingleClick {
                backPressCallback.handleOnBackPressed()
            }
        }
        binding.titleBar.tvTitle.text = getString(R.string.music_projection)
        binding.titleBar.tvTitle.setTextColor(getAppCompatColor(R.color.menu_label))
        binding.titleBar.btnRight.iconTint =
            ColorStateList.valueOf(getAppCompatColor(R.color.main))
        // Opens the device picker and logs both the popup entry and the page tap.
        binding.titleBar.btnRight.onSingleClick(200, false) {
            SelectDeviceDialog().show(parentFragmentManager, "SelectDeviceDialog")
            MobClickConfig.onEvent("LinkDevicePopupsEnter", "音乐")
            MobClickConfig.onEvent("MusicCastPageTap", "选择设备")
        }


        adapter.register(
            MusicViewBinder { item ->
                binding.musicPlayer.isVisible = true
                // The track id is appended to the external audio URI, so id 42 yields that
                // collection's URI ending in /42.
                val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(item.id.toString())
                    .build()
                viewModel.play(uri)
                // The view model receives the content URI, but the local player is set up with a
                // resolved file path.
                val sourcePath = Util.getRealPathFromUriAboveApi19(AppContext.get(), uri)
                binding.musicPlayer.setUp(sourcePath, false, item.title)
                binding.musicPlayer.play()
            }
        )
        binding.recyclerView.addItemDecoration(GridItemDecoration(0, dp2px(1f), 4))
        binding.recyclerView.adapter = adapter

        binding.musicPlayer.apply {
            setLooping(false)
            setVideoAllCallBack(object : GSYSampleCallBack() {
                override fun onClickResume(url: String?, vararg objects: Any?) {
                    viewModel.resume()
                    MobClickConfig.onEvent("MusicCastPageTap", "播放")
                }

                override fun onClickStop(url: String?, vararg objects: Any?) {
                    viewModel.pause()
                    MobClickConfig.onEvent("MusicCastPageTap", "暂停")
                }

                override fun onClickSeekbar(url: String?, vararg objects: Any?) {
                    // Sends the player's current progress to the view model; if the local player
                    // is not playing after the seek, the view model is paused too so the two stay
                    // in step.
                    viewModel.seekTo(binding.musicPlayer.progress)
                    if (!binding.musicPlayer.isInPlayingState) {
                        viewModel.pause()
                    }
                }
            })
            setIsTouchWiget(false)
        }
        VideoAutoSafeStopper.attach(this, binding.musicPlayer)
        lifecycleScope.launch {
            // Collection is cancelled below STARTED and restarted on return, so the icon reflects
            // the current device after the fragment comes back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.deviceFlow.collect {
                    binding.titleBar.btnRight.icon =
                        if (it == null) getAppCompatDrawable(R.drawable.ic_mirroring)
                        else getAppCompatDrawable(R.drawable.ic_dlna_connected)
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.musicFlow.collect {
                    list = it
                    // Every emission replaces the whole list, so the adapter is fully refreshed
                    // rather than diffed.
                    adapter.items = list
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // The collectors are launched before this call, and the loaded list reaches the grid
        // through musicFlow.
        viewModel.loadMusic()
        AdsInstance.tryLoadBannerAd(requireActivity(), "pageMusic", AdParameterContext.parameters.pageMusic) { takeBanner ->
            lifecycleScope.launchWhenResumed {
                binding.adContainer.layoutBannerAd(takeBanner)
            }
        }
    }

    override fun onDestroyView() {
        // Removed under the same key it was requested with, before the view it sits in is torn
        // down.
        AdsInstance.tryRemoveBanner("pageMusic", false)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Stopping here rather than in onDestroyView means a view recreation alone does not end
        // playback.
        viewModel.stop()
        super.onDestroy()
    }
}
