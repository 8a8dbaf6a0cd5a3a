// Stand-in for com.silladus:lib_kotlin_ext (not served by any registry): the View extension the app calls.
package com.silladus.lib_kotlin_ext

import android.app.Activity
import android.content.ContextWrapper
import android.view.View

/** The activity this view's context belongs to, or null. */
fun View.getActivity(): Activity? {
    var context = context
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
