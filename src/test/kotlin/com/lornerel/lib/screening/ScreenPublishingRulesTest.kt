/*
 * Tests RTMPStreamMuxer against a loopback TCP listener, and ScreenPublisher's start through the
 * projection activity and the capture service. The listener decodes each frame as a type byte, an
 * int timestamp, an int length and that many bytes, then queues it as text. The muxer tests feed
 * frames in microseconds and check their order and millisecond times. startPublisher answers the
 * projection request with a chosen result code and a grant built by projectionGrant, then runs the
 * service if one was started.
 */
package com.lornerel.lib.screening

import android.app.Activity
import android.content.Intent
import android.media.MediaCodec
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** A capture grant as the system hands it: an IMediaProjection binder that accepts every call. */
internal fun projectionGrant(): Intent {
    // The interface is loaded by name through reflection, since it is hidden from the public SDK.
    val type = Class.forName("android.media.projection.IMediaProjection")
    val binder = Binder()
    // Each call answers with a default for its return type: false, 0, the binder itself for
    // asBinder, and null otherwise.
    val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            IBinder::class.java -> binder
            else -> null
        }
    }
    // attachInterface makes queryLocalInterface on this binder return the proxy, so an asInterface
    // lookup gets it without a remote call.
    binder.attachInterface(projection as IInterface, type.name)
    // The binder goes under the extra key that MediaProjectionManager reads when it turns a result
    // Intent into a projection.
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
}

/** Drives ScreenPublisher.start: the projection activity gets [resultCode], then the foreground service runs. */
internal fun startPublisher(outputUrl: String, resultCode: Int, events: MutableList<String>) {
    val app = RuntimeEnvironment.getApplication()
    ScreenPublisher.start(app, StreamPublisherParam().apply { this.outputUrl = outputUrl }, object : ScreenPublisher.Callback {
        override fun onStarted() { events += "started" }
        override fun onError(message: String) { events += "error $message" }
    })
    // The activity comes from the intent that ScreenPublisher.start launched; setup() runs it
    // through its lifecycle, which makes it ask for the capture result.
    val activity = Robolectric.buildActivity(RequestMediaProjectionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    // This answers the activity's own request with the chosen code and a grant, as the system
    // dialog would.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, projectionGrant())
    assertTrue(activity.isFinishing)
    // A service start exists only when one was requested, so a refused grant skips it; create and
    // startCommand play the part of the system.
    shadowOf(app).nextStartedService?.let { Robolectric.buildService(ScreenCaptureService::class.java, it).create().startCommand(0, 1) }
}

@RunWith(RobolectricTestRunner::class)
class ScreenPublishingRulesTest {
    /**
     * Binding to port 0 at construction fixes the port, so url is known before listen starts.
     */
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val url = "rtmp://127.0.0.1:${server.localPort}/live/screen"
    /** What the RTMP stand-in sends: "type tms bytes". */
    private val frames = LinkedBlockingQueue<String>()

    @Before
    fun listen() {
        // A daemon thread, so it never keeps the test JVM alive. Each connection is read until a
        // read throws, as at end of stream; runCatching swallows that and "closed" is queued.
        // After server.close(), accept throws and the loop ends.
        thread(isDaemon = true) {
            while (!server.isClosed) {
                runCatching {
                    val input = DataInputStream(server.accept().getInputStream())
                    while (true) {
                        val type = input.readByte()
                        val tms = input.readInt()
                        val data = ByteArray(input.readInt()).also(input::readFully)
                        frames.put("$type $tms ${data.joinToString(",")}")
                    }
                }
                frames.put("closed")
            }
        }
    }

    @After
    fun tearDown() {
        ScreenPublisher.stop()
        server.close()
    }

    /**
     * Each expected line must be the next one queued, within 5 s; a timeout yields null, which
     * fails the comparison.
     */
    private fun expect(vararg expected: String) = expected.forEach { assertEquals(it, frames.poll(5, TimeUnit.SECONDS)) }

    /**
     * Only the presentation time is set; the muxer tests need nothing else from BufferInfo.
     */
    private fun info(us: Long) = MediaCodec.BufferInfo().apply { presentationTimeUs = us }

    @Test
    fun muxerRebasesTimesToMillisAndSendsTheLowerTimeFirstOnceBothStreamsAreSeen() {
        val muxer = RTMPStreamMuxer()
        assertTrue(muxer.open(StreamPublisherParam().apply { outputUrl = url }))
        muxer.writeAudio(byteArrayOf(1), info(1_000_000), 1)
        expect("2 0 1")
        muxer.writeVideo(byteArrayOf(2), info(5_000_000), 0) // held until audio is queued
        muxer.writeAudio(byteArrayOf(3), info(1_040_000), 1)
        // Video 0 ms goes out before audio 40 ms (1,040,000 - 1,000,000 µs).
        expect("0 0 2", "2 40 3")
        muxer.writeVideo(byteArrayOf(4), info(5_080_000), 0)
        muxer.writeAudio(byteArrayOf(5), info(1_060_000), 1)
        // Audio at 60 ms is sent, while video at 80 ms waits for an audio frame that is not
        // earlier.
        expect("2 60 5")
        muxer.writeAudio(byteArrayOf(6), info(1_100_000), 1)
        // Audio at 100 ms makes the waiting video at 80 ms the lower one, so the video goes first.
        expect("0 80 4", "2 100 6")
        muxer.close()
        // Closing the muxer ends the connection, which the listener reports as "closed".
        expect("closed")
    }

    @Test
    fun muxerDropsWritesBeforeOpen() {
        val muxer = RTMPStreamMuxer()
        // This write comes before open, so it must not reach the listener, and it must not set the
        // video time base either.
        muxer.writeVideo(byteArrayOf(1), info(1_000_000), 0)
        assertTrue(muxer.open(StreamPublisherParam().apply { outputUrl = url }))
        muxer.writeVideo(byteArrayOf(2), info(1_500_000), 0)
        val first = frames.poll(5, TimeUnit.SECONDS)!!
        // Only the type and the payload are checked: the first frame is video carrying byte 2, not
        // the write made before open.
        assertTrue(first, first.startsWith("0 ") && first.endsWith(" 2"))
        muxer.close()
    }

    @Test
    fun aReopenedMuxerStartsItsTimesAndStreamsAfresh() {
        val muxer = RTMPStreamMuxer()
        assertTrue(muxer.open(StreamPublisherParam().apply { outputUrl = url }))
        muxer.writeAudio(byteArrayOf(1), info(1_000_000), 1)
        expect("2 0 1")
        muxer.close()
        expect("closed")
        // Reopening resets the time bases: video at 9,000,000 µs maps to 0 ms, not to a time
        // measured from the last session's audio.
        assertTrue(muxer.open(StreamPublisherParam().apply { outputUrl = url }))
        muxer.writeVideo(byteArrayOf(2), info(9_000_000), 0) // no audio in this session
        expect("0 0 2")
        muxer.close()
    }

    @Test
    fun publisherReportsRefusalAndAnUnreachableStream() {
        val events = mutableListOf<String>()
        // A cancelled grant must give exactly one error, with no service started.
        startPublisher(url, Activity.RESULT_CANCELED, events)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error Screen capture was refused"), events)

        events.clear()
        // Closing the listener first makes the connection to url fail once the service starts.
        server.close()
        startPublisher(url, Activity.RESULT_OK, events)
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s because the error arrives after a connect attempt off the main
        // thread.
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf("error Cannot connect to $url"), events)
    }
}
