/*
 * Follows the app's first start. SplashActivity shows PrivacyDialog, and agreeing clears the
 * first-start flag and restarts the splash, which then finishes and opens MainActivity with the
 * home fragment. Closing the dialog instead finishes the splash and keeps the flag, so the next
 * start asks for consent again. privacyDialog drains the looper before it looks, because the
 * dialog is added through the fragment manager after launch.
 */
package com.rallevex.screenmirroring

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.rallevex.screenmirroring.home.HomeFragment
import com.rallevex.screenmirroring.utils.SharedPreferencesUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() = TestSupport.closeActivities()

    /**
     * Runs only the tasks already due and doesn't move the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes one started intent off the queue per call, and throws if there is none.
     */
    private fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun privacyDialog(activity: FragmentActivity): PrivacyDialog {
        idle()
        return activity.supportFragmentManager.findFragmentByTag("PrivacyDialog") as PrivacyDialog
    }

    @Test
    fun firstStartAsksConsentThenLaterStartsShowHome() {
        val splash = TestSupport.launch(SplashActivity::class.java)
        val dialog = privacyDialog(splash)
        val view = dialog.requireView()
        assertEquals("Screen Mirroring", view.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.tv_content).text.startsWith("Welcome to Screen Mirroring."))
        val tip = view.findViewById<TextView>(R.id.tv_tip).text.toString()
        assertTrue(tip, tip.contains("User Agreement") && tip.contains("Privacy Policy"))

        // tv_finish is the agree button. performClick skips touch handling.
        view.findViewById<View>(R.id.tv_finish).performClick()
        idle()
        // Agreeing both saves the flag and restarts the splash, so the splash's intent is next on
        // the queue.
        assertFalse(SharedPreferencesUtil.System.isFirstStart())
        assertEquals(SplashActivity::class.java.name, nextStarted().component!!.className)

        // The restarted splash goes on to the home screen.
        val again = TestSupport.launch(SplashActivity::class.java)
        // On a later start, the splash finishes itself and leaves MainActivity's intent queued.
        idle()
        assertTrue(again.isFinishing)
        val main = TestSupport.launch(MainActivity::class.java, nextStarted())
        idle()
        // The home fragment sits directly in the content view.
        val home = main.supportFragmentManager.findFragmentById(android.R.id.content) as HomeFragment
        // Each item is a pair whose first part is the label shown.
        val labels = (0 until home.adapter.itemCount).map { (home.adapter.items[it] as Pair<*, *>).first }
        assertEquals(listOf("Photos", "Videos", "Music", "Web videos"), labels)
        val recycler = home.binding.recyclerView
        // Measured and laid out by hand at 1080 by 1920 so the recycler binds its rows. Four
        // children show that every entry was built.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        assertEquals(4, recycler.childCount)
    }

    @Test
    fun closingTheConsentFinishesAndKeepsTheFirstStart() {
        val splash = TestSupport.launch(SplashActivity::class.java)
        privacyDialog(splash).requireView().findViewById<View>(R.id.tv_close).performClick()
        idle()
        assertTrue(splash.isFinishing)
        assertTrue(SharedPreferencesUtil.System.isFirstStart())
    }
}
