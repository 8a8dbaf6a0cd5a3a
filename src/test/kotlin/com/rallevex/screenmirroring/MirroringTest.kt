/*
 * Checks the mirroring path end to end. The home dialog's Start button opens the picker, choosing
 * the StandInTv leads to a screen-capture request, and the app publishes a stream that the TV is
 * told to play. Touching the floating window then stops it all. setUp points discovery at the
 * local TV and the RTMP target at a local socket through system properties, and a thread reports
 * into stream when that socket is connected and closed. tearDown undoes every global it touched,
 * because the floating window, the app view model, the DLNA manager and the properties outlive a
 * single test.
 */
package com.rallevex.screenmirroring

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.CheckBox
import com.lornerel.lib.screening.DLNAManager
import com.lornerel.lib.screening.DLNAPlayer
import com.lornerel.lib.screening.RequestMediaProjectionActivity
import com.lornerel.lib.screening.ScreenCaptureService
import com.lornerel.lib.screening.ScreenPublisher
import com.lornerel.lib.screening.projectionGrant
import com.rallevex.screenmirroring.TestSupport.app
import com.rallevex.screenmirroring.TestSupport.waitFor
import com.rallevex.screenmirroring.home.FloatWindowController
import com.rallevex.screenmirroring.home.StartRealTimeProjectionDialog
import com.yhao.floatwindow.FloatWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import tv.StandInTv
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MirroringTest {
    private val tv = StandInTv("Living room TV", 0, 0)
    /** Stands for the stream's receiver: notes when the publisher connects and when it closes. */
    private val receiver = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    /**
     * Filled only by the receiver thread. Polling with a timeout both waits for each event and
     * checks the order of connected and closed.
     */
    private val stream = LinkedBlockingQueue<String>()
    /**
     * Read through AppViewModelStoreOwner on each access, so it is the same app-wide model that
     * tearDown resets.
     */
    private val appViewModel get() = AppViewModelStoreOwner.appViewModel

    @Before
    fun setUp() {
        tv.start()
        // Discovery goes only to the local TV's SSDP port, and the stream goes to receiver's port.
        System.setProperty(DLNAManager.SSDP_PROPERTY, "127.0.0.1:${tv.ssdpPort}")
        System.setProperty(DLNAPlayer.RTMP_PROPERTY, "rtmp://127.0.0.1:${receiver.localPort}/live/screen")
        // A daemon thread, so a publisher that never connects can't keep the JVM alive.
        // runCatching absorbs the exception that accept throws when tearDown closes the socket.
        thread(isDaemon = true) {
            runCatching {
                receiver.accept().getInputStream().use { input ->
                    stream.put("connected")
                    // Reads to the end of the stream only to learn when the publisher closes. The
                    // bytes are thrown away.
                    while (input.read() >= 0) Unit
                }
                stream.put("closed")
            }
        }
        // Wi-Fi, audio, storage and overlay rights are all set up front, so no permission prompt
        // breaks into the path.
        TestSupport.setWifi(true)
        TestSupport.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        TestSupport.closeActivities()
        ScreenPublisher.stop()
        // The float window and the app view model outlive the test: leave them as a new start finds them.
        FloatWindowController.show(false)
        // Toggled only when it is on, because the call flips the state instead of setting it.
        if (appViewModel.realTimeStateFlow.value) appViewModel.toggleRealTimeProjectionState()
        DLNAManager.getInstance().destroy()
        tv.stop()
        receiver.close()
        System.clearProperty(DLNAManager.SSDP_PROPERTY)
        System.clearProperty(DLNAPlayer.RTMP_PROPERTY)
    }

    /** A finger down and up on view, later than any single-touch interval. */
    private fun touch(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        TestSupport.touch(view)
    }

    /** Answers the screen-capture request as a user who allows it, then runs the capture service. */
    private fun allowScreenCapture() {
        var request: android.content.Intent? = null
        waitFor("the screen-capture request") {
            // Other starts may be queued before the request, so started activities are drained
            // until RequestMediaProjectionActivity appears. The ones passed over are lost.
            request = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == RequestMediaProjectionActivity::class.java.name }
            request != null
        }
        // Built from the app's own request, it starts the system consent for a result. Answering
        // with RESULT_OK and projectionGrant's data acts as the user allowing the capture.
        val activity = Robolectric.buildActivity(RequestMediaProjectionActivity::class.java, request).setup().get()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, projectionGrant())
        // The service the app asked for is run by hand, because Robolectric only records service
        // starts.
        Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun mirroringStartsThroughThePickerOnTheTvAndTheFloatWindowStopsIt() {
        val home = TestSupport.startHome()
        TestSupport.tap(home.binding.titleBar.btnMirroring)
        // Found by the tag it was shown under on the home fragment's parent fragment manager.
        val dialog = home.parentFragmentManager.findFragmentByTag("StartRealTimeProjectionDialog") as StartRealTimeProjectionDialog
        val button = dialog.requireView().findViewById<CheckBox>(R.id.cb)
        assertEquals("Start", button.text.toString())

        touch(button) // no TV yet: the picker opens, and choosing one starts the mirroring
        TestSupport.tapText("Living room TV")
        allowScreenCapture()
        waitFor("the TV playing the stream") { tv.state == "PLAYING" }
        // The publisher's connection shows the stream really started, beyond what the TV's state
        // reports.
        assertEquals("connected", stream.poll(5, TimeUnit.SECONDS))
        assertEquals("rtmp://127.0.0.1:${receiver.localPort}/live/screen", tv.currentUri)
        // The last two actions must be the URI and then Play, in that order.
        assertEquals(listOf("SetAVTransportURI", "Play"), tv.actions.takeLast(2))
        // The button is checked only after playback starts, so the test waits for it.
        waitFor("the dialog's stop button") { button.isChecked }
        assertEquals("Stop", button.text.toString())
        assertTrue(appViewModel.realTimeStateFlow.value)
        val window = FloatWindow.get()!!
        assertTrue(window.isShowing && window.view.isAttachedToWindow)

        // One touch on the floating window must stop everything: the TV, the stream, the window,
        // the state flag and the dialog's button.
        touch(window.view)
        waitFor("the TV stopped") { tv.state == "STOPPED" }
        assertEquals("Stop", tv.actions.last())
        assertEquals("closed", stream.poll(5, TimeUnit.SECONDS))
        assertNull(FloatWindow.get())
        assertFalse(window.view.isAttachedToWindow)
        assertFalse(appViewModel.realTimeStateFlow.value)
        assertFalse(button.isChecked)
        assertEquals("Start", button.text.toString())
    }
}
