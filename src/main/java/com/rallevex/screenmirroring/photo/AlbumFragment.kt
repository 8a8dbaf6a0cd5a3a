/*
 * Lists the photo Uris passed in the "data" argument and casts them through the activity-scoped
 * HomeViewModel. A tapped row and every slideshow step go through cast, which marks the row,
 * records it as current and hands its Uri to viewModel.play. The slideshow is a main-thread
 * Handler loop: startPlaying schedules playNext, and each step reposts it while playing is true.
 * The delay comes from the chosen interval label, and loop decides whether stepping past either
 * end wraps or stops. Pending steps are cancelled with the view; casting stops only when the
 * fragment itself is destroyed.
 */
package com.rallevex.screenmirroring.photo

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import cc.taylorzhang.singleclick.onSingleClick
import com.drakeet.multitype.MultiTypeAdapter
import com.rallevex.ads.AdsInstance
import com.rallevex.screenmirroring.MobClickConfig
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.ad.AdParameterContext
import com.rallevex.screenmirroring.databinding.FragmentAlbumBinding
import com.rallevex.screenmirroring.databinding.PopImageInternalBinding
import com.rallevex.screenmirroring.home.HomeViewModel
import com.rallevex.screenmirroring.home.backToHome
import com.rallevex.screenmirroring.home.SelectDeviceDialog
import com.rallevex.screenmirroring.utils.getAppCompatDrawable
import com.rallevex.screenmirroring.utils.layoutBannerAd
import com.rallevex.screenmirroring.utils.viewBindingFragment
import kotlinx.coroutines.launch

/**
 * The photo screen: the picked photos ("data", a list of Uris); a tap casts one, play casts them
 * one after another at the chosen interval.
 */
class AlbumFragment : Fragment(R.layout.fragment_album) {
    private val binding by viewBindingFragment(FragmentAlbumBinding::bind)
    private val viewModel: HomeViewModel by activityViewModels()
    private val adapter = MultiTypeAdapter()
    /**
     * Built once per view from the arguments; the adapter holds these same objects, so isChecked
     * changes show after a rebind.
     */
    private var images: List<Image> = emptyList()
    /**
     * -1 means nothing has been cast yet, so startPlaying begins at 0 and step(1) also lands on 0.
     */
    private var current = -1
    private var playing = false
    private var loop = false
    /**
     * Index into image_play_internal_label and into the popup's three items; it starts at the
     * first label.
     */
    private var intervalIndex = 0
    /**
     * Bound to the main looper, so playNext and the cast it triggers run on the thread that owns
     * the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val playNext = Runnable { step(1) }

    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = backToHome("ImageCastPageTap")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered against the view lifecycle, so a recreated view does not stack a second
        // callback.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)
        viewLifecycleOwner.lifecycle.addObserver(viewModel.imageSystemBarConfig)
        // A missing argument gives an empty list, and then play, previous and next do nothing.
        images = arguments?.getParcelableArrayList<Uri>("data").orEmpty().map { Image(it) }

        binding.titleBar.apply {
            btnLeft.icon = getAppCompatDrawable(R.drawable.ic_close)
            btnLeft.onSingleClick { backPressCallback.handleOnBackPressed() }
            tvTitle.text = getString(R.string.photo)
            btnRight.onSingleClick(200, false) {
                SelectDeviceDialog().show(parentFragmentManager, "SelectDeviceDialog")
                MobClickConfig.onEvent("LinkDevicePopupsEnter", "照片")
            }
        }
        adapter.register(Image::class.java, ImageViewBinder())
        adapter.items = images
        binding.recyclerView.adapter = adapter
        // The listener is set on each attach and reads the position at click time, so a recycled
        // row casts what it shows now. A NO_POSITION of -1 is dropped by cast's range check.
        binding.recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(child: View) {
                child.setOnClickListener { cast(binding.recyclerView.getChildAdapterPosition(child)) }
            }

            override fun onChildViewDetachedFromWindow(child: View) {}
        })

        val labels = resources.getStringArray(R.array.image_play_internal_label)
        binding.btnInternal.text = labels[intervalIndex]
        binding.btnInternal.onSingleClick { showIntervals(it, labels) }
        binding.btnPlay.onSingleClick { if (playing) stopPlaying() else startPlaying() }
        binding.btnPrev.onSingleClick { step(-1) }
        binding.btnNext.onSingleClick { step(1) }
        // Only changes what step does past either end of the list.
        binding.btnPlayCycle.onSingleClick {
            loop = !loop
            binding.btnPlayCycle.text = getString(if (loop) R.string.open_loop else R.string.stop_loop)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The icon follows deviceFlow only while the view is started: null shows the mirroring
            // icon, anything else the connected one.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.deviceFlow.collect {
                    binding.titleBar.btnRight.icon = getAppCompatDrawable(
                        if (it == null) R.drawable.ic_mirroring else R.drawable.ic_dlna_connected
                    )
                }
            }
        }
        AdsInstance.tryLoadBannerAd(requireActivity(), "pageImage", AdParameterContext.parameters.pageImage) {
            binding.adContainer.layoutBannerAd(it)
        }
    }

    /** Casts the photo at index and marks it. */
    private fun cast(index: Int) {
        // Out-of-range indexes, including -1, leave both the marks and current untouched.
        if (index !in images.indices) return
        // Exactly one image stays checked, and notifyDataSetChanged rebinds every row so the
        // previous mark clears.
        images.forEachIndexed { i, image -> image.isChecked = i == index }
        adapter.notifyDataSetChanged()
        current = index
        viewModel.play(images[index].uri)
    }

    private fun startPlaying() {
        // With no photos, the button neither starts nor changes its text.
        if (images.isEmpty()) return
        playing = true
        binding.btnPlay.text = getString(R.string.stop)
        // Resumes from the last cast photo and casts it again; the first automatic step comes one
        // interval later.
        cast(if (current < 0) 0 else current)
        handler.postDelayed(playNext, intervalMillis())
    }

    private fun stopPlaying() {
        playing = false
        binding.btnPlay.text = getString(R.string.start)
        // Cancels only the pending step; the photo already cast stays on the device.
        handler.removeCallbacks(playNext)
    }

    /** Moves delta photos on; past either end it wraps when looping, else playing stops there. */
    private fun step(delta: Int) {
        // With 5 photos and current 4, step(1) gives 5. With loop on it wraps to (5+5)%5 = 0, and
        // step(-1) from 0 gives (-1+5)%5 = 4. Adding size first matters because Kotlin's % keeps
        // the sign, so -1 % 5 is -1. With loop off, playing stops and current stays where it was.
        if (images.isEmpty()) return
        var index = current + delta
        if (index !in images.indices) {
            if (!loop) {
                stopPlaying()
                return
            }
            index = (index + images.size) % images.size
        }
        cast(index)
        // Removing before reposting keeps at most one step pending, and a manual previous or next
        // restarts the interval.
        handler.removeCallbacks(playNext)
        if (playing) handler.postDelayed(playNext, intervalMillis())
    }

    /** The interval's label starts with its seconds: "3 s" is 3000 ms. */
    private fun intervalMillis(): Long {
        // Every label must begin with digits: "3 s" gives "3" and 3000 ms, while an empty digit
        // prefix makes toLong throw.
        val label = resources.getStringArray(R.array.image_play_internal_label)[intervalIndex]
        return label.takeWhile { it.isDigit() }.toLong() * 1000
    }

    private fun showIntervals(anchor: View, labels: Array<String>) {
        val popBinding = PopImageInternalBinding.inflate(LayoutInflater.from(requireContext()))
        val popup = PopupWindow(popBinding.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // Three fixed items, so the label array needs at least three entries. A new choice is read
        // at the next postDelayed and does not move a step already pending.
        listOf(popBinding.item1, popBinding.item2, popBinding.item3).forEachIndexed { index, item ->
            item.text = labels[index]
            item.setOnClickListener {
                intervalIndex = index
                binding.btnInternal.text = labels[index]
                popup.dismiss()
            }
        }
        popup.showAsDropDown(anchor)
    }

    override fun onDestroyView() {
        // Stops the loop from firing into a view that is gone.
        handler.removeCallbacks(playNext)
        AdsInstance.tryRemoveBanner("pageImage", false)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Casting is stopped only when the fragment is destroyed, not when its view is torn down.
        viewModel.stop()
        super.onDestroy()
    }
}
