/*
 * Hosts a WebView for a typed address and watches every resource the page requests, keeping the
 * last one whose path ends in a known video suffix. The client clears that URL at each page start
 * and onResourceRequested sets it, and both update hasVideoUrlStateFlow. The TV button hands the
 * kept URL to the activity-scoped HomeViewModel and opens device selection when no DLNA device is
 * connected. Destroying the view removes the banner and pending handler work, while casting stops
 * only when the fragment is destroyed.
 */
package com.rallevex.screenmirroring.video

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cc.taylorzhang.singleclick.onSingleClick
import com.blankj.utilcode.util.ToastUtils
import com.rallevex.ads.AdsInstance
import com.rallevex.screenmirroring.MobClickConfig
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.ad.AdParameterContext
import com.rallevex.screenmirroring.databinding.FragmentNetVideoBinding
import com.rallevex.screenmirroring.home.HomeViewModel
import com.rallevex.screenmirroring.home.backToHome
import com.rallevex.screenmirroring.home.SelectDeviceDialog
import com.rallevex.screenmirroring.utils.DialogFragmentViewBindingProperty
import com.rallevex.screenmirroring.utils.FragmentViewBindingProperty
import com.rallevex.screenmirroring.utils.ViewBindingProperty
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Opens a typed web address and notices the video URLs the page loads; the TV button casts the
 * last one found.
 */
class NetVideoFragment : Fragment(R.layout.fragment_net_video) {
    // Dialog fragments bind through a dialog-aware property, plain fragments through the view one
    @Suppress("UNCHECKED_CAST")
    val binding: FragmentNetVideoBinding by if ((this as Fragment) is DialogFragment) {
        DialogFragmentViewBindingProperty(netVideoBinding) as ViewBindingProperty<Fragment, FragmentNetVideoBinding>
    } else {
        FragmentViewBindingProperty(netVideoBinding) as ViewBindingProperty<Fragment, FragmentNetVideoBinding>
    }
    /**
     * Created on first access, not when the fragment is constructed.
     */
    private val viewModel: HomeViewModel by ViewModelLazy(
        HomeViewModel::class,
        activityStoreProducer(this),
        activityFactoryProducer(this),
        activityExtrasProducer(null, this),
    )
    val handler = Handler(Looper.getMainLooper())
    val webVideoNotFoundCall = Runnable { ToastUtils.showShort(R.string.web_video_not_found) }

    /** (a video was found on the page, the finding needs no notice): no page yet needs none. */
    private val _hasVideoUrlStateFlow = MutableStateFlow(false to true)
    val hasVideoUrlStateFlow: StateFlow<Pair<Boolean, Boolean>> = _hasVideoUrlStateFlow

    /**
     * Written from shouldInterceptRequest on a WebView worker thread and read on the main thread
     * by the TV button.
     */
    @Volatile
    private var videoUrl: String? = null

    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = backToHome("NetVideoCastPageTap")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so a recreated view does not add a second callback.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)
        viewLifecycleOwner.lifecycle.addObserver(viewModel.lightSystemBarConfig)
        binding.icBack.onSingleClick { backPressCallback.handleOnBackPressed() }
        // Lets pages that build their players in script and keep state in DOM storage load, which
        // gives their video requests a chance to appear.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = object : WebViewClient() {
            // Each new page forgets the previous page's URL and goes back to not found with a
            // notice wanted.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                videoUrl = null
                _hasVideoUrlStateFlow.value = false to false
            }

            // Only observes the request; returning null lets the WebView load the resource as
            // usual.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                onResourceRequested(request.url.toString())
                return null
            }
        }
        // IME_NULL covers the Enter key of a hardware keyboard, so both it and the Go key open the
        // address.
        binding.etContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                open(binding.etContent.text.toString())
                true
            } else {
                false
            }
        }
        binding.btnRight.onSingleClick {
            // A local copy, because the worker thread may change videoUrl between the null check
            // and play.
            val url = videoUrl
            if (url == null) {
                ToastUtils.showShort(R.string.web_video_not_found)
                return@onSingleClick
            }
            // play is called before the connection check, and the device dialog opens only when no
            // DLNA device is connected.
            viewModel.play(url)
            if (!viewModel.isDLANConnect()) {
                SelectDeviceDialog().show(parentFragmentManager, "SelectDeviceDialog")
            }
            MobClickConfig.onEvent("NetVideoCastPageTap", "投屏")
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is started and restarts on each return to
            // STARTED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { collectHasVideoUrl() }
        }
        AdsInstance.tryLoadBannerAd(requireActivity(), "pageNetVideo", AdParameterContext.parameters.pageNetVideo) {
            // Launched in the view's scope, so nothing runs if the view is already destroyed when
            // the ad arrives.
            viewLifecycleOwner.lifecycleScope.launch { layoutBanner(it) }
        }
    }

    /** Opens the typed address; one without a scheme is taken as https. */
    private fun open(input: String) {
        val text = input.trim()
        if (text.isEmpty()) return
        binding.webView.loadUrl(if (text.contains("://")) text else "https://$text")
    }

    /** Notes a loaded URL whose path ends like a video file (.mp4, .m3u8, ...). May run off the main thread. */
    internal fun onResourceRequested(url: String) {
        // The query is cut first, then the fragment, then case is folded: a URL ending
        // "clip.MP4?x=1#t" becomes "clip.mp4" and matches.
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        if (VIDEO_SUFFIXES.none { path.endsWith(it) }) return
        // Later matches overwrite earlier ones, so the last video request wins. The URL is stored
        // before the flow changes, so a collector that sees true finds it set.
        videoUrl = url
        _hasVideoUrlStateFlow.value = true to false
    }

    override fun onDestroyView() {
        // Removes any pending not-found toast so it cannot show after the view is gone.
        handler.removeCallbacks(webVideoNotFoundCall)
        AdsInstance.tryRemoveBanner("pageNetVideo", false)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Stops casting only when the fragment itself goes, not on every view teardown.
        viewModel.stop()
        super.onDestroy()
    }

    private companion object {
        /**
         * Compared against the lowercased path, so these entries must stay lowercase.
         */
        val VIDEO_SUFFIXES = listOf(".mp4", ".m3u8", ".flv", ".webm", ".mkv", ".mov", ".ts")
    }
}
