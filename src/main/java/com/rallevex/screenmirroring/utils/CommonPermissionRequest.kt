/*
 * Builds permission-request helpers for an activity or a fragment, with both callbacks preset to
 * use that host's fragment manager. When the never-ask callback fires, it shows a
 * ShowPermissionDialog whose message comes from getArrayMsg applied to the reported permissions,
 * together with a cancel label and a settings label. The denied callback does nothing. The
 * Fragment extension just delegates to the fragment overload.
 */
package com.rallevex.screenmirroring.utils

import android.Manifest
import android.util.ArrayMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.rallevex.screenmirroring.R
import silladus.basic.util.AppContext

fun requestPermission(activity: FragmentActivity): PermissionUtilsFragment = PermissionUtilsFragment.with(activity)
		.setPermissionDeniedCallback(permissionDeniedCallback(activity.supportFragmentManager))
		.setPermissionNeverAskCallback(permissionNeverAskCallback(activity.supportFragmentManager))

fun requestPermission(fragment: Fragment): PermissionUtilsFragment = PermissionUtilsFragment.with(fragment)
		.setPermissionDeniedCallback(permissionDeniedCallback(fragment.parentFragmentManager))
		.setPermissionNeverAskCallback(permissionNeverAskCallback(fragment.parentFragmentManager))

private fun permissionNeverAskCallback(manager: FragmentManager)
		= PermissionUtilsFragment.PermissionNeverAskCallback {
			ShowPermissionDialog().apply {
				// Inside this block, "it" is still the permission array passed to the never-ask
				// callback.
				block = { binding ->
					binding.tvContent.text = getArrayMsg(it)
					binding.tvCancel.text = AppContext.get().getString(R.string.cancel)
					binding.tvFinish.setTextColor(AppContext.get().getColor(R.color.main))
					binding.tvFinish.text = AppContext.get().getString(R.string.go_settings)
				}

			}.show(manager, "ShowPermissionDialog")
}

fun getArrayMsg(permissions: Array<String>): String
{
	// The map keys remove duplicates, so READ and WRITE storage add one shared storage label and
	// appear once. Permissions not listed here add nothing.
	val map: ArrayMap<String, Any?> = ArrayMap()
	for (i in permissions.indices) {
		when (permissions[i]) {
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
				map[AppContext.get().getString(R.string.storage_permission)] = null
			}
			Manifest.permission.CAMERA -> {
				map[AppContext.get().getString(R.string.camera_permission)] = null
			}
			Manifest.permission.RECORD_AUDIO -> {
				map[AppContext.get().getString(R.string.record_permission)] = null
			}
		}
	}
	val builder = StringBuilder()
	val keys: Array<String> = map.keys.toTypedArray()
	// Example: [CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE] gives two labels joined by
	// "、", followed by the rejection tip. Key order follows ArrayMap's internal order, not the
	// input order, and empty input gives the tip alone.
	for (i in keys.indices) {
		if (i > 0) {
			builder.append("、")
		}
		builder.append(keys[i])
	}
	builder.append(AppContext.get().getString(R.string.reject_permission_request_tips))
	return builder.toString()
}

private fun permissionDeniedCallback(manager: FragmentManager)
		= PermissionUtilsFragment.PermissionDeniedCallback { _, _ ->
}

/**
 * JvmName stops a JVM signature clash with the top-level requestPermission(Fragment), which would
 * compile to the same static method.
 */
@JvmName("requestPermissionOf")
fun Fragment.requestPermission(): PermissionUtilsFragment = requestPermission(this)
