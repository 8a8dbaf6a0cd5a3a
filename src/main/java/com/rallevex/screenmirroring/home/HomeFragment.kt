/*
 * Runs the home screen. Each of the four menu entries sets the cast item type, tries an
 * interstitial and then opens a picker or a cast screen, which replaces this fragment. While the
 * view is started, three observers keep the menu list, the chosen TV and the network state
 * current, and the network listener stays registered. backToHome and safeResumeWifiName below
 * serve the cast screens and the Wi-Fi name request.
 */
package com.rallevex.screenmirroring.home

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cc.taylorzhang.singleclick.onSingleClick
import com.drakeet.multitype.MultiTypeAdapter
import com.rallevex.ads.AdsInstance
import com.rallevex.screenmirroring.MobClickConfig
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.ad.AdParameterContext
import com.rallevex.screenmirroring.ad.CommentDialogController
import com.rallevex.screenmirroring.common.RecommendDialog
import com.rallevex.screenmirroring.databinding.FragmentHomeBinding
import com.rallevex.screenmirroring.music.MusicFragment
import com.rallevex.screenmirroring.photo.AlbumFragment
import com.rallevex.screenmirroring.setting.SettingActivity
import com.rallevex.screenmirroring.utils.PickMultipleTypesContents
import com.rallevex.screenmirroring.utils.ShowPermissionDialog
import com.rallevex.screenmirroring.utils.getWifiConnectionInfo
import com.rallevex.screenmirroring.utils.getAppCompatDrawable
import com.rallevex.screenmirroring.utils.media.MediaActivity
import com.rallevex.screenmirroring.utils.requestPermission
import com.rallevex.screenmirroring.utils.startAppOverlaySettings
import com.rallevex.screenmirroring.utils.DialogFragmentViewBindingProperty
import com.rallevex.screenmirroring.utils.FragmentViewBindingProperty
import com.rallevex.screenmirroring.utils.ViewBindingProperty
import com.rallevex.screenmirroring.video.NetVideoFragment
import com.rallevex.screenmirroring.video.VideoFragment
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The home screen: the four casting menus, the Wi-Fi state, the chosen TV and the way to mirroring
 * and settings.
 */
class HomeFragment : Fragment(R.layout.fragment_home) {

    // Dialog fragments bind through a dialog-aware property, plain fragments through the view one
    @Suppress("UNCHECKED_CAST")
    internal val binding: FragmentHomeBinding by if ((this as Fragment) is DialogFragment) {
        DialogFragmentViewBindingProperty(FragmentHomeBindingFactory()) as ViewBindingProperty<Fragment, FragmentHomeBinding>
    } else {
        FragmentViewBindingProperty<Fragment, FragmentHomeBinding>(FragmentHomeBindingFactory())
    }
    /**
     * Internal so that the observer and layout helpers given this fragment can fill the list.
     */
    internal val adapter = MultiTypeAdapter()
    internal val viewModel: HomeViewModel by ViewModelLazy(
        HomeViewModel::class,
        ActivityViewModelStoreProvider(this),
        ActivityViewModelFactoryProvider(this),
        ActivityCreationExtrasProvider(null, this),
    )

    /**
     * Registered while the fragment is constructed, because the result API requires registration
     * before creation. Picking nothing returns an empty list and opens nothing.
     */
    private val pickImages = registerForActivityResult(PickMultipleTypesContents()) { uris ->
        if (uris.isNotEmpty()) show(AlbumFragment().apply { arguments = bundleOf("data" to ArrayList(uris)) })
    }

    private val pickVideo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val uri = it.data?.data
        // Only result code 100 together with a data URI opens the video screen. A cancel or any
        // other code does nothing.
        if (it.resultCode == 100 && uri != null) {
            show(VideoFragment().apply { arguments = bundleOf("data" to arrayListOf(uri)) })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The binder is registered before the adapter is set, so every menu item has a binder when
        // the list first renders.
        adapter.register(HomeMenuViewBinder { item, position -> onMenuClick(item, position) })
        binding.recyclerView.adapter = adapter

        // Tied to the view's lifecycle, so network callbacks arrive only while the view is
        // started, and the observer goes away with the view.
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = viewModel.registerNetworkStatusChangedListener()
            override fun onStop(owner: LifecycleOwner) = viewModel.unregisterNetworkStatusChangedListener()
        })
        viewLifecycleOwner.lifecycleScope.launch {
            // The three observers restart on every start and are cancelled on stop, so they never
            // touch the binding while the view is stopped or gone.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { AdapterItemsObserver(this@HomeFragment).observe() }
                launch { DeviceInfoObserver(this@HomeFragment).observe() }
                launch { NetworkStateObserver(this@HomeFragment).observe() }
            }
        }

        binding.btnConnectWifi.onSingleClick {
            // runCatching swallows ActivityNotFoundException on devices that have no Wi-Fi
            // settings screen.
            runCatching { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
        }
        binding.tvSelectDevice.onSingleClick {
            SelectDeviceDialog().show(parentFragmentManager, "SelectDeviceDialog")
            MobClickConfig.onEvent("LinkDevicePopupsEnter", "首页")
        }
        binding.titleBar.btnSettings.onSingleClick {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }
        binding.titleBar.btnMirroring.onSingleClick {
            if (Settings.canDrawOverlays(requireContext())) {
                viewLifecycleOwner.lifecycleScope.launch { OverlayPermissionGrantedAction(this@HomeFragment).show(this) }
            } else {
                // Without overlay permission, the dialog's finish button opens the overlay
                // settings and closes the dialog.
                ShowPermissionDialog().apply {
                    block = { dialogBinding ->
                        dialogBinding.tvFinish.onSingleClick {
                            startAppOverlaySettings()
                            dismiss()
                        }
                    }
                }.show(parentFragmentManager, "ShowPermissionDialog")
            }
        }

        AdsInstance.tryLoadBannerAd(requireActivity(), "pageHome", AdParameterContext.parameters.pageHome) {
            BannerLayoutAction(this, it).layout()
        }
        // Removed once shown for, so a recreated or later home screen does not count as a launch.
        if (arguments?.getBoolean(LAUNCH) == true) {
            arguments?.remove(LAUNCH)
            CommentDialogController.tryShow(
                "launchRecommendDialog",
                AdParameterContext.parameters.launchRecommendDialog,
                AdParameterContext.parameters.ignoreRecommendDialog,
            ) { RecommendDialog().show() }
        }
    }

    /**
     * Sets the item type of the menu and opens its screen once the menu's interstitial is done.
     */
    private fun onMenuClick(item: Pair<String, Int>, position: Int) {
        MobClickConfig.onEvent("HomePageTap", item.first)
        val parameters = AdParameterContext.parameters
        // Positions follow the menu order: 0 is images (type 1), 1 is local video (type 2), 2 is
        // music (type 3), and 3 is network video, which shares type 2. Other positions do nothing.
        when (position) {
            0 -> afterInterstitial(1, "imageInterval", parameters.imageInterval) {
                pickImages.launch(arrayOf("image/*"))
            }
            1 -> afterInterstitial(2, "videoInterval", parameters.videoInterval) {
                // Video and music read local storage, so they ask for READ_EXTERNAL_STORAGE first.
                // Images go through the picker without that request.
                requestStorage { pickVideo.launch(Intent(requireContext(), MediaActivity::class.java)) }
            }
            2 -> afterInterstitial(3, "musicInterval", parameters.musicInterval) {
                requestStorage { show(MusicFragment()) }
            }
            3 -> afterInterstitial(2, "netVideoInterval", parameters.netVideoInterval) {
                show(NetVideoFragment())
            }
        }
    }

    private fun afterInterstitial(itemType: Int, key: String, interval: Int, open: () -> Unit) {
        // The item type is set before the interstitial call that receives open, so the type is
        // already current by the time the screen can open.
        viewModel.setCurrentItemType(itemType)
        AdsInstance.tryLoadInterstitialAds(requireActivity(), key, interval, 3 * 1000, open)
    }

    private fun requestStorage(open: () -> Unit) {
        // Only the proceed callback is set, so a denial leaves the screen unopened.
        requestPermission(this)
            .setPermissionProceedCallback { open() }
            .requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
    }

    private fun show(fragment: Fragment) {
        // Replaces this fragment without a back stack entry, so the home screen is destroyed and a
        // new one comes back through backToHome.
        parentFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .commit()
    }

    /**
     * Shows the Wi-Fi's name on the Wi-Fi button once the location permission that reading it
     * takes has been asked for.
     */
    suspend fun requestWifiName() {
        // Suspends until a permission callback resumes it. The shared flag lets only the first
        // callback resume, because resuming twice throws IllegalStateException. If no callback
        // ever comes, the coroutine waits until its scope is cancelled.
        val name = suspendCancellableCoroutine { continuation ->
            val resumed = AtomicBoolean(false)
            requestPermission(this)
                .setPermissionProceedCallback(WifiNameProceedCallback(resumed, continuation))
                .setPermissionDeniedCallback(WifiNameDeniedCallback(resumed, continuation))
                .setPermissionNeverAskCallback(WifiNameNeverAskCallback(resumed, continuation))
                .requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        }
        binding.btnConnectWifi.apply {
            // An empty name means the SSID was null or unreadable, and shows the
            // connected-but-unknown text. Any other name is formatted into current_wifi.
            text = if (name.isEmpty()) getString(R.string.wifi_connected_but_name_unknown)
            else getString(R.string.current_wifi, name)
            icon = getAppCompatDrawable(R.drawable.ic_wifi_connected)
        }
    }

    companion object {
        /** Argument of the first home screen after the start: it may show the recommend dialog. */
        const val LAUNCH = "launch"
    }
}

/**
 * Leaves a cast screen for a new home screen; the recommend dialog may follow.
 */
internal fun Fragment.backToHome(event: String) {
    // The new HomeFragment gets no LAUNCH argument, so only the dlna recommend dialog below can
    // appear, never the launch one.
    parentFragmentManager.beginTransaction().replace(android.R.id.content, HomeFragment()).commit()
    CommentDialogController.tryShow(
        "dlnaRecommendDialog",
        AdParameterContext.parameters.dlnaRecommendDialog,
        AdParameterContext.parameters.ignoreRecommendDialog,
    ) { RecommendDialog().show() }
    MobClickConfig.onEvent(event, "关闭")
}

/**
 * Resumes the wait for the Wi-Fi's name once only, whichever permission callback comes first; the
 * name is empty when it can't be read.
 */
internal fun safeResumeWifiName(resumed: AtomicBoolean, continuation: CancellableContinuation<String>) {
    // compareAndSet lets exactly one caller through. Later calls return without touching the
    // continuation.
    if (!resumed.compareAndSet(false, true)) return
    // A quoted name loses its quotes, so "Office" becomes Office. removeSurrounding changes
    // nothing unless both ends are quotes.
    val ssid = getWifiConnectionInfo()?.ssid?.removeSurrounding("\"")
    // <unknown ssid> is Android's placeholder when the SSID can't be read, so it is treated like
    // null and gives an empty name.
    continuation.resume(if (ssid == null || ssid == "<unknown ssid>") "" else ssid)
}
