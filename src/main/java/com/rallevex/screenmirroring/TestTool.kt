/*
 * Adds a full-width row holding a semi-transparent red label to the activity's content root. By
 * default the label shows a fixed internal-build string. The row is tagged with a marker id, so
 * the function adds it at most once per content root.
 */
package com.rallevex.screenmirroring

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.rallevex.screenmirroring.utils.dp2px

@SuppressLint("SetTextI18n")
fun tryShowDevView(
    activity: Activity,
    content: String = String.format("内测版: %s", "20220809 10:14")
) {
    val root = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
    // Shown once: a label already there stays as it is.
    root.findViewById<View>(Int.MIN_VALUE)?.let { return }
    val text = TextView(activity).apply {
        textSize = 16f
        setBackgroundColor(Color.parseColor("#88FF0000"))
        // Pads only the end side, by 10dp.
        setPadding(0, 0, dp2px(10f), 0)
        setText(content)
    }
    val devView = RelativeLayout(activity).apply {
        // The lookup at the top of the function searches for this id. If the two ids differ,
        // repeated calls stack extra labels.
        setId(Int.MIN_VALUE)
        layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
    }
    devView.addView(text, RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT)
        .apply {
            // Pins the label to the end edge of the full-width row.
            addRule(RelativeLayout.ALIGN_PARENT_END)
        })
    // Added as the last child, so it is drawn after the content already in the root.
    root.addView(devView)
}
