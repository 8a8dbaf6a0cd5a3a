/*
 * Drives the whole app in one run instead of asserting anything. launch reports a connected Wi-Fi
 * network named Home Wi-Fi, grants the permissions, overlay and notification rights, then builds
 * SplashActivity. settle keeps the app moving: it steps the main looper and, on each step, builds
 * whatever activity or capture service the app asked to start, so the activities list grows as
 * screens open. activity, windows, find and texts read that list and the window manager to find
 * and print what is shown, and writePng draws those same windows into one image.
 */
package com.rallevex.screenmirroring

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.lornerel.lib.screening.ScreenCaptureService
import com.lornerel.lib.screening.projectionGrant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app from SplashActivity under Robolectric, its host here, and does the host's part
 * only: a device on Wi-Fi with the app's permissions, activities started as the app asks, its main
 * looper run. After the start, and after each tap of -Dtaps (texts, comma-separated), it prints
 * the texts on the screen; at the end it writes target/screen.png.
 * Not a test: run it with `mvn -q test -Dtest=Launcher [-Dtaps=Agree]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /**
     * The application whose started-activity and started-service queues settle reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every activity built here, in start order. Nothing is ever removed, so finished ones stay in
     * the list and the activity getter skips them.
     */
    private val activities = mutableListOf<Activity>()
    /** The activity on top: the last one started that has not finished. */
    private val activity get() = activities.lastOrNull { !it.isFinishing } ?: activities.last()
    /** The system's screen-capture dialog, answered as a user who allows it. */
    private val captureConsent = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component

    @Test
    fun launch() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Reports the active network as Wi-Fi, connected and available, so the app's network
        // checks find Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        // The SSID the app shows as the Wi-Fi name. The app can read it because fine location is
        // granted just below.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().apply { shadowOf(this).setSSID("Home Wi-Fi") })
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
        )
        // Lets the app's floating window show without sending the user to the overlay settings.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)

        // setup drives the activity through create, start and resume before it is stored.
        activities += Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        settle()
        printScreen("start")
        // Blank and whitespace-only entries are dropped, so an unset or empty -Dtaps only prints
        // the start screen and writes the image. For example, -Dtaps=" Agree , " gives one tap, on
        // Agree.
        System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { text ->
            var view = windows().reversed().firstNotNullOfOrNull { find(it, text) } ?: error("nothing on the screen reads \"$text\"")
            // A label inside a clickable row isn't clickable itself, so the touch goes to the
            // nearest clickable ancestor, or to the root if none is clickable.
            while (!view.isClickable && view.parent is View) view = view.parent as View
            TestSupport.touch(view)
            settle()
            printScreen("tap \"$text\"")
        }
        writePng(File("target/screen.png"))
    }

    /** Runs the main looper for a while, its clock in real time, and starts what the app asked for. */
    private fun settle() {
        // -Dsettle overrides the 1500 ms default. A value that isn't a number makes toLong throw.
        val until = System.currentTimeMillis() + (System.getProperty("settle")?.toLong() ?: 1500)
        while (System.currentTimeMillis() < until) {
            // Advances the looper's clock by 50 ms per step while real time also passes, so both
            // posted delays and background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val intent = shadowOf(app).nextStartedActivity
            // The consent screen is never built. The top activity gets RESULT_OK with
            // projectionGrant's data, as if the user had allowed the capture.
            if (intent?.component == captureConsent) {
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, projectionGrant())
            } else if (intent?.component != null) {
                // Any other explicit intent becomes a new activity of the class it names and goes
                // on top. An intent with no component is taken off the queue and dropped.
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<out Activity>
                activities += Robolectric.buildActivity(cls, intent).setup().get()
            }
            // A started service is built as ScreenCaptureService and given one start command with
            // start id 1.
            shadowOf(app).nextStartedService?.let { Robolectric.buildService(ScreenCaptureService::class.java, it).create().startCommand(0, 1) }
            Thread.sleep(50)
        }
    }

    /** The shown windows of the current activity, its own first and its dialogs after it. */
    private fun windows(): List<View> =
        WindowManagerGlobal.getInstance().getRootViews(activity.window.attributes.token).map { it.view }
            .filter { it.isShown }.sortedBy { if (it == activity.window.decorView) 0 else 1 }

    /**
     * Depth-first search, in child order, for the first shown TextView whose text equals text
     * exactly.
     */
    private fun find(view: View, text: String): View? {
        if (view is TextView && view.isShown && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Collects the non-blank texts of shown views depth-first. A hidden view skips its whole
     * subtree.
     */
    private fun texts(view: View, out: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    private fun printScreen(step: String) {
        println("== $step: ${activity.javaClass.simpleName}")
        windows().forEach { window ->
            val out = mutableListOf<String>()
            texts(window, out)
            out.forEach { println("   $it") }
        }
        // The toast comes from TestSupport's record, not from the windows walked above.
        TestSupport.latestToast()?.let { println("   toast: $it") }
    }

    private fun writePng(file: File) {
        val decor = activity.window.decorView
        // maxOf with 1 keeps createBitmap from throwing on a decor that has not been laid out and
        // so has zero size.
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        windows().forEach { window ->
            // Dialog windows are drawn centred, or at the bottom when their gravity asks for it.
            val gravity = (window.layoutParams as? WindowManager.LayoutParams)?.gravity ?: 0
            // For example, on a 1920-high bitmap a 600-high bottom window starts at 1320 and a
            // centred one at 660. The activity's own decor is full size, so it lands at 0.
            val top = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) bitmap.height - window.height
            else (bitmap.height - window.height) / 2
            canvas.save()
            canvas.translate(((bitmap.width - window.width) / 2).toFloat(), top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality of 100 has no effect. use closes the stream even if
        // compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen written to $file")
    }
}
