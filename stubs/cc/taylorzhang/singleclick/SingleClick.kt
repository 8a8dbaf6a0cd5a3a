// Stand-in for cc.taylorzhang:single-click (not served by any registry): a click listener that
// drops clicks that follow the last accepted one within the interval.
package cc.taylorzhang.singleclick

import android.os.SystemClock
import android.view.View
import com.silladus.lib_kotlin_ext.getActivity

/**
 * With isShareSingleClick the time of the last click is kept on the activity's decor view, so all
 * views that share it share one interval.
 */
fun <T : View> T.onSingleClick(
    interval: Int = 500,
    isShareSingleClick: Boolean = false,
    listener: (T) -> Unit
) {
    setOnClickListener {
        val master = if (isShareSingleClick) getActivity()?.window?.decorView ?: this else this
        val last = master.getTag(R.id.single_click_tag_last_single_click_millis) as? Long ?: 0L
        val now = SystemClock.uptimeMillis()
        if (last != 0L && now - last < interval) return@setOnClickListener
        master.setTag(R.id.single_click_tag_last_single_click_millis, now)
        listener(this)
    }
}
