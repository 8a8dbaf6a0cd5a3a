/*
 * Robolectric helpers for the app's tests. StandInTvRule runs a StandInTv and uses a system
 * property to point DLNAManager's SSDP search at it. TestSupport drives network state,
 * permissions, the paused main looper and taps on the screen. Activities must be started with
 * launch, which records each controller in a list that the TestSupport object keeps across tests;
 * closeActivities ends and forgets them, and the rule's after step calls it before the DLNA
 * manager is destroyed and the TV stops. Every helper that acts on the UI idles the main looper
 * afterwards, so posted work has run before the test asserts.
 */
package com.rallevex.screenmirroring

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.lornerel.lib.screening.DLNAManager
import com.rallevex.screenmirroring.home.HomeFragment
import com.rallevex.screenmirroring.utils.SharedPreferencesUtil
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import tv.StandInTv
import java.time.Duration

/**
 * A stand-in TV on 127.0.0.1 that the app's search finds; after the test the app's activities and
 * its DLNA search end with it.
 */
class StandInTvRule : ExternalResource() {
    val tv = StandInTv("Living room TV", 0, 0)

    override fun before() {
        tv.start()
        // Runs after tv.start() and before the test body, so any DLNA search the test starts reads
        // this address and the port the running TV reports.
        System.setProperty(DLNAManager.SSDP_PROPERTY, "127.0.0.1:${tv.ssdpPort}")
    }

    override fun after() {
        // The order matters: activities end first, so none is still running when the DLNA manager
        // is destroyed and the TV stops, and the property is cleared last.
        TestSupport.closeActivities()
        // Destroyed here so that a search started in one test does not go on into the next.
        DLNAManager.getInstance().destroy()
        tv.stop()
        System.clearProperty(DLNAManager.SSDP_PROPERTY)
    }
}

/** What the app-level tests share: the device's state, the main looper, taps and the screen's texts. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every task already due on the paused main looper; a task posted with a delay past the
     * shadow clock stays queued.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until condition holds, for real background work too. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    /** Wi-Fi on or off, as the device reports it; with a broadcast, the app's listeners hear of it. */
    fun setWifi(on: Boolean, broadcast: Boolean = false) {
        // Only used when on: off sets no active network at all, rather than a mobile one.
        val type = if (on) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
            else null
        )
        // The SSID is set either way, so code that reads the connection info sees "Home Wi-Fi"
        // even when the active network is off.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().apply { shadowOf(this).setSSID("Home Wi-Fi") })
        if (broadcast) {
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            // idleFor advances the shadow clock by 2 s and runs what becomes due, so receivers
            // that post delayed work from this broadcast have run before the call returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Controllers of activities that launch started; closeActivities ends and clears them.
     */
    private val started = mutableListOf<ActivityController<out Activity>>()

    /** Starts an activity as the system would; closeActivities ends it. */
    fun <A : Activity> launch(cls: Class<A>, intent: Intent? = null): A {
        // Turned on before every launch, so an activity that checks notifications during setup
        // finds them enabled.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // setup() takes the activity through create, start, postCreate, resume and visible. The
        // controller is recorded before get() so that closeActivities can end it.
        val activity = Robolectric.buildActivity(cls, intent).setup().also { started += it }.get()
        idle()
        return activity
    }

    /** The home screen as MainActivity shows it once the user has agreed to the terms. */
    fun startHome(): HomeFragment {
        SharedPreferencesUtil.System.saveAppStartStatus()
        // The cast throws when android.R.id.content holds another fragment or none.
        return launch(MainActivity::class.java).supportFragmentManager.findFragmentById(android.R.id.content) as HomeFragment
    }

    /** Ends the activities a test started, so that no listener of theirs outlives the test. */
    fun closeActivities() {
        // Pause, stop and destroy run in the order in which the system ends a resumed activity.
        // Clearing the list leaves the next test starting from empty.
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        // Runs what the destroyed activities posted before the next test begins.
        idle()
    }

    /** A user's tap: later than the single-click interval of the last one. */
    fun tap(view: View) {
        // Five seconds on the shadow clock move uptime past onSingleClick's default 500 ms
        // interval, and past any shorter one, so two taps in a row are both accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // performClick is false when no click listener ran, which fails the test and names the
        // view.
        assertTrue("not clickable: $view", view.performClick())
        idle()
    }

    /** A finger down and up on view, as a touch listener sees it. */
    fun touch(view: View) {
        // Down and up share one timestamp and the point (1, 1) in the view's own coordinates, so
        // the listener sees a press of zero length.
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
        }
        idle()
    }

    /** The shown view that reads text, in any window; dialogs first. */
    fun viewWithText(text: String): View? {
        // Walks depth first and skips any subtree that is not shown; the whole text must match
        // exactly, so "Cast" does not match "Cast to TV".
        fun find(view: View): View? {
            if (!view.isShown) return null
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        // Reversed so that the most recently added window, such as a dialog over the activity, is
        // searched first and its match wins.
        return WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOfOrNull { find(it) }
    }

    /** Taps the row or button that shows text, once it is on the screen. */
    fun tapText(text: String) {
        // Waits first because the text may appear only after background work, then looks the view
        // up again.
        waitFor("\"$text\" on the screen") { viewWithText(text) != null }
        var view = viewWithText(text)!!
        // Climbs to the nearest clickable ancestor, such as a list row whose TextView is not
        // clickable itself. If none is clickable, the climb stops at the window's root and tap
        // fails.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        tap(view)
    }

    /** The text of the last toast, a plain one or one with its own view (as ToastUtils makes them). */
    fun latestToast(): String? {
        // A toast made with text has it recorded by the shadow. One built with its own view has
        // none, so the lookup falls through to a search of its view.
        ShadowToast.getTextOfLatestToast()?.let { return it.toString() }
        // The first TextView found depth first gives the result, even when its text is empty.
        fun text(view: View?): String? = when (view) {
            is TextView -> view.text.toString()
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { text(view.getChildAt(it)) }
            else -> null
        }
        // Null when no toast has been shown, or when the latest one has neither text nor a view.
        return text(ShadowToast.getLatestToast()?.view)
    }
}
