/*
 * Builds and launches intents for system settings screens, arbitrary activities and external
 * viewers of files. Every launch adds FLAG_ACTIVITY_NEW_TASK, so these helpers work from
 * non-activity contexts such as the application. The Fragment and Context variants share the
 * package-URI intents built by appSettingsIntent and appOverlaySettingsIntent.
 */
package com.rallevex.screenmirroring.utils

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.rallevex.screenmirroring.R
import java.io.File
import silladus.basic.util.AppContext

private fun appSettingsIntent(): Intent {
	return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
		data = Uri.fromParts("package", "com.softinx.mirroring", null)
	}
}

/*
 Opens this app's notification settings screen
 */
fun Context.openNotificationSettingsForApp() {
	val context = applicationContext
	val intent = Intent()
	// API 26 and above use the public settings action and extras. Older releases use the literal
	// action string and extra keys.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	{
		intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
		intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.applicationInfo.uid)
	} else {
		intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
		intent.putExtra("app_package", context.packageName)
		intent.putExtra("app_uid", context.applicationInfo.uid)
	}

	// Started from the application context, so a new task is required
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	// Keeps the settings screen out of the recents list.
	intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
	context.startActivity(intent)
}

private fun appOverlaySettingsIntent(): Intent {
	return Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
		data = Uri.fromParts("package", "com.softinx.mirroring", null)
	}
}

fun Fragment.startAppSettings() {
	startActivity(appSettingsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun Context.startAppSettings() {
	startActivity(appSettingsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun Fragment.startAppOverlaySettings() {
	startActivity(appOverlaySettingsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun Context.startAppOverlaySettings() {
	startActivity(appOverlaySettingsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun Context.startActivityFromOutside(cls: Class<*>) {
	val intentActivity = Intent(this, cls)
	intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	startActivity(intentActivity)
}

fun openUsingExternalApp(file: File)
{
	val application: Application = AppContext.get()
	// The authority must match the app's FileProvider declaration, which is packageName plus
	// ".fileprovider". getUriForFile throws if the file lies outside the configured paths.
	val uri = FileProvider.getUriForFile(
			application,
			application.packageName + ".fileprovider",
			file
	)
	// The read grant lets the receiving app open the content URI.
	val intent = Intent(Intent.ACTION_VIEW)
			.setData(uri)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
	try
	{
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		application.startActivity(intent)
	} catch (e: ActivityNotFoundException)
	{
		// A missing handler app is reported with a short toast instead of a crash.
		Toast.makeText(application, getString(R.string.has_no_support_app), Toast.LENGTH_SHORT).show()
	}
}
