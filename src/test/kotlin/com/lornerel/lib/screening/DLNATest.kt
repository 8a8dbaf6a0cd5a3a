/*
 * Robolectric tests that run DLNAPlayer and DLNAManager against a TV on loopback. The TV server
 * records each action it receives, its transport state and its current URI. setUp starts the TV
 * and points the SSDP property at its port before the lazy player is built. Listener and control
 * callbacks append short strings to events, and waitFor polls that list. tearDown destroys the
 * player and the manager and stops the TV, so the next test starts without them.
 */
package com.lornerel.lib.screening

import android.os.Looper
import android.util.Base64
import com.lornerel.lib.screening.bean.DeviceInfo
import com.lornerel.lib.screening.bean.MediaInfo
import com.lornerel.lib.screening.listener.DLNAControlCallback
import com.lornerel.lib.screening.listener.DLNADeviceConnectListener
import com.lornerel.lib.screening.listener.DLNARegistryListener
import com.lornerel.lib.screening.listener.DLNAStateCallback
import org.fourthline.cling.model.action.ActionInvocation
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.StandInTv
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DLNATest {
    private val tv = StandInTv("Living room TV", 0, 0)
    /**
     * The getter looks up the application each time it is read, so the value always matches the
     * current test's environment.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val player by lazy { DLNAPlayer(context) }
    private val events = mutableListOf<String>()
    /**
     * Records each result as "success <action>" or "failure <action> <code>"; the tests match on
     * those prefixes and indexes.
     */
    private val controlCallback = object : DLNAControlCallback {
        override fun onSuccess(invocation: ActionInvocation<*>?) {
            events += "success ${invocation?.actionName}"
        }

        override fun onReceived(invocation: ActionInvocation<*>?, vararg extra: Any) {}

        override fun onFailure(invocation: ActionInvocation<*>?, errorCode: Int, errorMsg: String?) {
            events += "failure ${invocation?.actionName} $errorCode"
        }
    }

    @Before
    fun setUp() {
        tv.start()
        // Set before the player or DLNAManager is first touched, and cleared in tearDown so later
        // tests don't inherit it.
        System.setProperty(DLNAManager.SSDP_PROPERTY, "127.0.0.1:${tv.ssdpPort}")
        player.setConnectListener(object : DLNADeviceConnectListener {
            override fun onConnect(deviceInfo: DeviceInfo, errCode: Int) {
                events += "connect ${deviceInfo.name}"
            }

            override fun onDisconnect(deviceInfo: DeviceInfo, netChanged: Int, code: Int) {
                events += "disconnect ${deviceInfo.name}"
            }
        })
    }

    @After
    fun tearDown() {
        player.destroy()
        DLNAManager.getInstance().destroy()
        tv.stop()
        System.clearProperty(DLNAManager.SSDP_PROPERTY)
    }

    /**
     * Polls for up to 10 s. Each round runs the main looper's pending tasks, so callbacks posted
     * there fire, then sleeps 20 ms. On timeout it fails with the events seen so far.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out; events $events", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun connectedTv(): DeviceInfo {
        val device = DeviceInfo("Living room TV", tv.location, tv.location.replace("description.xml", "AVTransport/control"))
        player.connect(device)
        waitFor { "connect Living room TV" in events }
        return device
    }

    private fun cast(type: Int, uri: String, mediaId: String? = null) {
        player.setDataSource(MediaInfo().apply { setMediaType(type); setUri(uri); setMediaId(mediaId) })
        player.start(controlCallback)
        // It matches on prefixes because events already holds the "connect" entry, and the wait
        // ends at the first control result.
        waitFor { events.any { it.startsWith("success") || it.startsWith("failure") } }
    }

    @Test
    fun discoveryFindsTheTvAndDropsItWhenItNoLongerAnswers() {
        val lists = mutableListOf<List<String>>()
        DLNAManager.getInstance().init(context, object : DLNAStateCallback {
            override fun onConnected() {
                DLNAManager.getInstance().registerListener(object : DLNARegistryListener {
                    override fun onDeviceChanged(devices: List<DeviceInfo>) {
                        lists += devices.map { "${it.name} ${it.controlUrl}" }
                    }
                })
                // Browsing starts only once the manager reports it is connected, after the
                // listener is registered, so the first device list is caught.
                DLNAManager.getInstance().startBrowser(1)
            }

            override fun onDisconnected() {}
        })
        waitFor { lists.isNotEmpty() }
        // The first list holds just the TV, named as in its description, with the control URL
        // built as in connectedTv.
        assertEquals(listOf("Living room TV " + tv.location.replace("description.xml", "AVTransport/control")), lists[0])
        tv.stop()
        // A second browse after the TV has stopped must report an empty list, not the stale entry.
        DLNAManager.getInstance().startBrowser(1)
        waitFor { lists.size == 2 }
        assertEquals(emptyList<String>(), lists[1])
    }

    @Test
    fun connectReportsOnConnectForTheTvAndOnDisconnectForADeadAddress() {
        connectedTv()
        // Binding port 0 and closing the socket at once yields a port with nothing listening on
        // it.
        val port = ServerSocket(0).use { it.localPort }
        player.connect(DeviceInfo("Gone", "http://127.0.0.1:$port/d.xml", "http://127.0.0.1:$port/control"))
        waitFor { "disconnect Gone" in events }
    }

    @Test
    fun startServesTheLocalFileToTheTvThenPlays() {
        // 5000 bytes counting 0..255 over and over, so a wrong range offset would show up as
        // different bytes.
        val file = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        connectedTv()
        // The media ID is the Base64 of the path; NO_WRAP keeps a trailing newline out of it.
        cast(2, file.path, Base64.encodeToString(file.path.toByteArray(), Base64.NO_WRAP))
        assertEquals("success Play", events.last())
        // GetTransportInfo comes from connect; the cast itself adds only SetAVTransportURI and
        // then Play.
        assertEquals(listOf("GetTransportInfo", "SetAVTransportURI", "Play"), tv.actions)
        assertEquals("PLAYING", tv.state)
        // The metadata sent with the URI is DIDL-Lite, and it must class the item as a video and
        // give an mp4 protocolInfo.
        assertTrue(tv.currentUriMetaData, "object.item.videoItem" in tv.currentUriMetaData)
        assertTrue(tv.currentUriMetaData, "http-get:*:video/mp4:*" in tv.currentUriMetaData)
        // a TV seeking in the served video asks for a range of it
        val tail = URL(tv.currentUri).openConnection() as HttpURLConnection
        // "bytes=4990-" asks for the last 10 bytes, so the file server must answer 206 Partial
        // Content with exactly bytes 4990..4999.
        tail.setRequestProperty("Range", "bytes=4990-")
        assertEquals(206, tail.responseCode)
        assertEquals("video/mp4", tail.contentType)
        assertArrayEquals(file.readBytes().copyOfRange(4990, 5000), tail.inputStream.readBytes())
    }

    @Test
    fun actionsReachTheTvInCallOrder() {
        connectedTv()
        // 80 calls with no callback, issued back to back without waiting, must still arrive as 81
        // actions with GetTransportInfo first, in the exact call order.
        repeat(20) {
            player.pause(null)
            player.seekTo("0:00:01", null)
            player.pause(null)
            player.play(null)
        }
        val expected = listOf("GetTransportInfo") + List(20) { listOf("Pause", "Seek", "Pause", "Play") }.flatten()
        waitFor { tv.actions.size >= expected.size }
        assertEquals(expected, tv.actions)
    }

    @Test
    fun controlsReachTheTvAndItsFaultsAreReported() {
        connectedTv()
        // events[0] is the connect entry, so the Play result lands at index 1; this TV answers
        // Play with fault 701.
        player.play(controlCallback)
        waitFor { events.size == 2 }
        assertEquals("failure Play 701", events[1])
        player.seekTo("0:01:05", controlCallback)
        waitFor { events.size == 3 }
        // The seek reaches the TV with the REL_TIME unit and the target text unchanged.
        assertEquals(listOf("REL_TIME", "0:01:05"), listOf(tv.seekUnit, tv.seekTarget))
        player.disconnect()
        waitFor { "disconnect Living room TV" in events }
        player.pause(controlCallback)
        // With events 0 connect, 1 Play failure, 2 seek result and 3 disconnect, index 4 is the
        // pause after disconnect, reported with no invocation and code -1.
        waitFor { events.size == 5 }
        assertEquals("failure null -1", events[4])
    }
}
