package com.rallevex.screenmirroring.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.rallevex.screenmirroring.BrowseActivity

/**
 * A tap opens url in BrowseActivity under the given title.
 */
class DefaultClickableSpan(private val title: String, private val url: String) : ClickableSpan( ) {
    override fun onClick(widget: View) {
        BrowseActivity.startUrl(title, url)
    }

    override fun updateDrawState(ds: TextPaint) {
        // Leaves the paint untouched, so no link color or underline is applied
    }
}
