/*
 * Covers the settings screen, the feedback form, the recommend dialog and permission handling. The
 * tests tap through the screens and read the intents the app starts from Robolectric's queue.
 * nextStarted takes one intent off that queue per call, so the asserts must follow the order in
 * which the app starts things, and a tap that starts two screens needs two calls. setUp gives each
 * test plain ad parameters and a reset dialog controller. Feedback is sent to a local HTTP server
 * whose reply status the test switches from refusal to success.
 */
package com.rallevex.screenmirroring

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.rallevex.screenmirroring.TestSupport.app
import com.rallevex.screenmirroring.TestSupport.idle
import com.rallevex.screenmirroring.TestSupport.latestToast
import com.rallevex.screenmirroring.TestSupport.launch
import com.rallevex.screenmirroring.TestSupport.setWifi
import com.rallevex.screenmirroring.TestSupport.tap
import com.rallevex.screenmirroring.TestSupport.tapText
import com.rallevex.screenmirroring.TestSupport.viewWithText
import com.rallevex.screenmirroring.TestSupport.waitFor
import com.rallevex.screenmirroring.ad.AdParameter
import com.rallevex.screenmirroring.ad.AdParameterContext
import com.rallevex.screenmirroring.common.ActivityDialog
import com.rallevex.screenmirroring.common.RecommendDialog
import com.rallevex.screenmirroring.setting.FeedbackActivity
import com.rallevex.screenmirroring.setting.SettingActivity
import com.rallevex.screenmirroring.utils.ShowPermissionDialog
import com.rallevex.screenmirroring.utils.getArrayMsg
import com.rallevex.screenmirroring.utils.media.MediaActivity
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The store URI that both Rate us and the recommend dialog's rate button open.
     */
    private val market = "market://details?id=com.softinx.mirroring"

    @Before
    fun setUp() {
        AdParameterContext.parameters = AdParameter()
        resetDialogController()
    }

    @After
    fun tearDown() = TestSupport.closeActivities()

    /**
     * Throws if nothing was started, because the platform value is returned as a non-null Intent.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun settingsRowsShareRateOpenFeedbackAndTheDocuments() {
        launch(SettingActivity::class.java)
        tapText("Share with friends")
        // Sharing starts the recommend dialog first and the chooser second, so they are taken off
        // the queue in that order.
        assertEquals("the recommend dialog after sharing", ActivityDialog::class.java.name, nextStarted().component!!.className)
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share text is in the intent wrapped inside the chooser, not in the chooser itself.
        assertEquals(
            "Cast your phone to your TV: https://play.google.com/store/apps/details?id=com.softinx.mirroring",
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        )
        tapText("Rate us")
        assertEquals(market, nextStarted().dataString)
        tapText("Feedback")
        assertEquals(FeedbackActivity::class.java.name, nextStarted().component!!.className)

        tapText("Privacy Policy")
        // Built from the started intent, so BrowseActivity gets exactly what the app passed to it.
        val browse = launch(BrowseActivity::class.java, nextStarted())
        assertEquals("Privacy Policy", browse.findViewById<TextView>(R.id.tv_title).text.toString())
        // The space in the app name stays unencoded in the loaded URL.
        assertEquals(
            "https://example.com/privacy_policy.html?app=Screen Mirroring",
            shadowOf(browse.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        )
    }

    @Test
    fun personalizedRecommendationsSwitchIsSavedAndReadBackOnTheNextOpening() {
        // Opens a new settings screen on each call and finds the check box in the label's row, so
        // each call reads the saved value again.
        fun switch(): CheckBox {
            launch(SettingActivity::class.java)
            waitFor("the switch row") { viewWithText("Personalized recommendations") != null }
            return (viewWithText("Personalized recommendations")!!.parent as View).findViewById(R.id.cb)
        }
        // Reading the starting value first means the test doesn't depend on a default. Closing
        // every activity makes the second screen load from storage instead of reusing the first
        // screen's views.
        val was = switch().isChecked
        tap(switch())
        TestSupport.closeActivities()
        assertEquals(!was, switch().isChecked)
    }

    @Test
    fun feedbackIsRefusedWhenEmptyOrOfflineAndOtherwiseSentThanksAndCloses() {
        val received = LinkedBlockingQueue<String>()
        // Read by the handler on each request, so changing it between taps decides the next reply.
        // It starts as a refusal.
        var status = 500
        // Port 0 takes any free port. The handler records each body and replies with the current
        // status and no body, which is what -1 means.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/feedback") {
                received += it.requestBody.readBytes().decodeToString()
                it.sendResponseHeaders(status, -1)
                it.close()
            }
            start()
        }
        // Points the app's feedback sends at the local server. It is cleared in finally.
        System.setProperty("feedback.url", "http://127.0.0.1:${server.address.port}/feedback")
        try {
            val feedback = launch(FeedbackActivity::class.java)
            val commit = feedback.findViewById<View>(R.id.btn_commit)
            // With both fields empty, the send is refused locally with the first tip.
            tap(commit)
            assertEquals(app.getString(R.string.feedback_tip1), latestToast())

            // The spaces around the content are trimmed before sending, as the body check at the
            // end shows.
            feedback.findViewById<EditText>(R.id.et_content).setText(" Casting stops ")
            feedback.findViewById<EditText>(R.id.et_email).setText("me@example.com")
            // Offline, the app refuses before making any request, so the server receives nothing.
            setWifi(false)
            tap(commit)
            assertEquals(app.getString(R.string.feedback_network_error), latestToast())
            assertTrue(received.isEmpty())

            setWifi(true)
            tap(commit)
            // Waiting for both the body and the enabled button makes sure the 500 reply was
            // handled, not just received.
            waitFor("the refused send") { received.size == 1 && commit.isEnabled }
            assertEquals(app.getString(R.string.feedback_network_error), latestToast())
            assertFalse(feedback.isFinishing)

            // Only the reply changes. The same text is sent again to the same address.
            status = 200
            tap(commit)
            waitFor("the feedback sent") { feedback.isFinishing }
            assertEquals(app.getString(R.string.thank_feedback), latestToast())
            // The last body is the one that got the 200. It is JSON with the trimmed content and
            // the email.
            val body = JSONObject(received.last())
            assertEquals("Casting stops", body.getString("content"))
            assertEquals("me@example.com", body.getString("email"))
        } finally {
            server.stop(0)
            System.clearProperty("feedback.url")
        }
    }

    @Test
    fun recommendDialogComesAfterLeavingACastScreenAndItsButtonsRateFeedbackOrClose() {
        // Turns the recommend dialog on for this test only. setUp sets plain parameters for every
        // other test.
        AdParameterContext.parameters = AdParameter(dlnaRecommendDialog = 1)
        setWifi(false)
        val main = TestSupport.startHome().requireActivity()
        // Leaving the web videos screen brings up the dialog. idle drains the looper so its start
        // reaches the queue.
        tapText("Web videos")
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        // Turned while shown, it keeps its buttons.
        var dialog: Activity = Robolectric.buildActivity(ActivityDialog::class.java, nextStarted()).setup().recreate().get()
        tap(dialog.findViewById(R.id.btn_comment))
        assertTrue(dialog.isFinishing)
        assertEquals(market, nextStarted().dataString)

        // Each pair holds a button and the activity it should open, or null for a button that only
        // closes.
        for ((button, opens) in listOf(R.id.btn_feedback to FeedbackActivity::class.java.name, R.id.btn_cancel to null)) {
            // Shown directly this time, without leaving a cast screen first.
            RecommendDialog().show()
            dialog = launch(ActivityDialog::class.java, nextStarted())
            tap(dialog.findViewById(button))
            assertTrue(dialog.isFinishing)
            // Uses the nullable form because cancel starts nothing.
            assertEquals(opens, shadowOf(app).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun permissionRefusedForGoodShowsTheSettingsDialogAndGrantedProceeds() {
        setWifi(false)
        val main = TestSupport.startHome().requireActivity()
        tapText("Videos")
        // The app's permission request is read back and answered as denied by calling the result
        // method by hand, since no system prompt is shown here.
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions)
        @Suppress("DEPRECATION")
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()

        // The denial leads to this dialog, found by its tag.
        val dialog = main.supportFragmentManager.findFragmentByTag("ShowPermissionDialog") as ShowPermissionDialog
        val view = dialog.requireView()
        assertEquals("Storage permission was refused for good. Please allow it in the settings.",
            view.findViewById<TextView>(R.id.tv_content).text.toString())
        val goSettings = view.findViewById<TextView>(R.id.tv_finish)
        assertEquals("Go to settings", goSettings.text.toString())
        tap(goSettings)
        // Go to settings opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)

        // Once the permission is granted, the same row skips the request and opens the media
        // screen.
        TestSupport.grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        tapText("Videos")
        assertEquals(MediaActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun neverAskMessageNamesEachKindOnce() {
        val tips = app.getString(R.string.reject_permission_request_tips)
        // Both storage permissions fold into a single Storage label, and the tips string follows
        // the labels.
        assertEquals("Storage$tips", getArrayMsg(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        val labels = getArrayMsg(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO))
        // Labels are split on the separator getArrayMsg uses and compared as a set, so their order
        // doesn't matter. Location adds no label.
        assertEquals(setOf("Camera", "Microphone"), labels.removeSuffix(tips).split("、").toSet())
        // A list of kinds with no label leaves only the tips.
        assertEquals(tips, getArrayMsg(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)))
    }
}
