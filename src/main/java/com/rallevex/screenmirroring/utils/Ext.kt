/*
 * Resolves dimensions, drawables, colors, strings and Wi-Fi info through the global AppContext, so
 * callers need no Context of their own. alert turns a modal dialog into a suspending call that
 * returns which button was pressed. layoutBannerAd replaces a frame's contents with one centered
 * view. The Float and Int extensions are thin aliases over the top-level functions.
 */
package com.rallevex.screenmirroring.utils

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.StringUtils
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import silladus.basic.util.AppContext
import silladus.basic.util.DrawableUtil

fun dp2px(dpValue: Float): Int = DrawableUtil.dp2px(AppContext.get(), dpValue)

fun getAppCompatDrawable(id: Int): Drawable? = AppCompatResources.getDrawable(AppContext.get(), id)

fun getAppCompatColor(id: Int) = ContextCompat.getColor(AppContext.get(), id)

fun getString(id: Int): String = StringUtils.getString(id)

/**
 * Returns null when the system service is missing or is not a WifiManager.
 */
fun getWifiConnectionInfo(): WifiInfo? {
	val wifiManager = AppContext.get().applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
	return if (wifiManager != null)
		wifiManager.connectionInfo
	else
		null
}

/**
 * Because the dialog is not cancelable, only the two buttons resume the continuation, each by
 * dismissing first. Cancelling the coroutine dismisses the dialog instead.
 */
suspend fun Activity.alert(
		msg: String = "我是对话框",
		title: String? = null,
		positiveText: String = "确定",
		negativeText: String = "取消"
): Boolean = suspendCancellableCoroutine { cont ->

	val dialog = AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(positiveText) { dialog, _ ->

				dialog.dismiss()

				cont.resume(true)

			}
			.setNegativeButton(negativeText) { dialog, _ ->

				dialog.dismiss()

				cont.resume(false)

			}.create()


	cont.invokeOnCancellation {

		dialog.dismiss()

	}

	dialog.show()
}

fun FrameLayout.layoutBannerAd(
		banner: View,
		marginLeft: Int = 0,
		marginTop: Int = 0,
		marginRight: Int = 0,
		marginBottom: Int = 0
) {

	// Clearing first keeps the frame holding exactly one banner.
	removeAllViews()

	val layoutParams = FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
	)

	layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom)

	layoutParams.gravity = Gravity.CENTER

	banner.layoutParams = layoutParams

	addView(banner)
}

/**
 * JvmName keeps this extension's JVM name apart from the top-level dp2px(Float) it calls.
 */
@JvmName("dp2pxOf")
fun Float.dp2px(): Int = dp2px(this)

val Float.dp2px: Int
	get() = dp2px(this)

@JvmName("appCompatDrawableOf")
fun Int.getAppCompatDrawable(): Drawable? = getAppCompatDrawable(this)

val Int.appCompatDrawable: Drawable?
	@JvmName("appCompatDrawableOfId") get() = getAppCompatDrawable(this)
