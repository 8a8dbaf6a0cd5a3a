/*
 * Runs the home screen under Robolectric against a StandInTv held by a JUnit rule, and checks the
 * menus, the Wi-Fi label, choosing and dropping a TV, and the device list kept by HomeViewModel.
 * Each test sets the Wi-Fi state and permissions through TestSupport before it starts the home
 * fragment, so the fragment sees that state when it first binds. Storage permissions are granted
 * before every test. Location is granted only where the Wi-Fi name must show, because without it
 * the label reads "Wi-Fi connected". The device-list checks read the view model through the
 * activity's ViewModelProvider.
 */
package com.rallevex.screenmirroring

import android.Manifest
import androidx.fragment.app.FragmentActivity
import com.lornerel.lib.screening.bean.DeviceInfo
import com.rallevex.screenmirroring.TestSupport.grant
import com.rallevex.screenmirroring.TestSupport.latestToast
import com.rallevex.screenmirroring.TestSupport.setWifi
import com.rallevex.screenmirroring.TestSupport.startHome
import com.rallevex.screenmirroring.TestSupport.tap
import com.rallevex.screenmirroring.TestSupport.tapText
import com.rallevex.screenmirroring.TestSupport.waitFor
import com.rallevex.screenmirroring.home.HomeViewModel
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.StandInTv

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val tvRule = StandInTvRule()
    /**
     * Read through the rule on each access, so it always gives the TV the rule holds at that
     * moment.
     */
    private val tv get() = tvRule.tv

    @Before
    fun setUp() = grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun homeShowsTheMenusAndTheWifiState() {
        setWifi(true)
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val home = startHome()
        // Four entries: Photos, Videos, Music and Web videos, as StartTest lists them.
        assertEquals(4, home.adapter.itemCount)
        // The name appears asynchronously, so it is polled instead of asserted right after the
        // start.
        waitFor("the Wi-Fi name") { home.binding.btnConnectWifi.text == "Wi-Fi: Home Wi-Fi" }

        // With broadcast set, the change reaches the running screen, and the label updates with no
        // wait.
        setWifi(false, broadcast = true)
        assertEquals("Connect to Wi-Fi", home.binding.btnConnectWifi.text.toString())
    }

    @Test
    fun wifiWithoutLocationPermissionIsShownWithoutItsName() {
        setWifi(true)
        val home = startHome()
        assertEquals("Wi-Fi connected", home.binding.btnConnectWifi.text.toString())
    }

    @Test
    fun pickerFindsTheTvConnectsItAndPlayOnMobileDisconnects() {
        setWifi(true)
        val home = startHome()
        tap(home.binding.tvSelectDevice)
        // The picker lists the rule's TV by name. Choosing it connects the TV and puts its name on
        // the home label.
        tapText("Living room TV")
        waitFor("the TV on home") { home.binding.tvSelectDevice.text == "Living room TV" }
        assertEquals("TV connected", latestToast())

        tap(home.binding.tvSelectDevice)
        // Play on mobile is the entry for no TV. Choosing it disconnects and brings back the
        // prompt.
        tapText("Play on mobile")
        waitFor("the home label back") { home.binding.tvSelectDevice.text == "Tap to choose a TV" }
        assertEquals("TV disconnected", latestToast())
    }

    /**
     * Scoped to the activity, so it returns the instance already in that activity's store instead
     * of a new one.
     */
    private fun viewModel(home: FragmentActivity) = ViewModelProvider(home)[HomeViewModel::class.java]

    @Test
    fun theCheckedTvStaysCheckedWhenTheListChangesAndWifiLostResetsTheList() {
        setWifi(true)
        val home = startHome()
        val viewModel = viewModel(home.requireActivity())
        tap(home.binding.tvSelectDevice)
        tapText("Living room TV")
        waitFor("the TV chosen") { viewModel.deviceFlow.value != null }

        // The TV answers again from another address: a changed list, where its entry stays checked.
        val port = tv.ssdpPort
        // The first TV is stopped and a new one is started on the same SSDP port. Discovery still
        // reaches it, but it answers with its own location.
        tv.stop()
        val again = StandInTv("Living room TV", port, 0).apply { start() }
        try {
            // A new search lets the view model rebuild the list, and only the new TV can answer
            // it.
            viewModel.startBrowser(1)
            waitFor("the TV's new entry, checked") {
                // Each row is compared by label, checked state and location. The check must follow
                // the TV's name to the new entry with the new location.
                viewModel.devicesFlow.value.map { Triple(it.label, it.isChecked, (it.data as? DeviceInfo)?.location) } ==
                    listOf(Triple("Play on mobile", false, null), Triple("Living room TV", true, again.location))
            }
        } finally {
            // Stopped in finally, so a failed wait doesn't leave the second TV running after the
            // test.
            again.stop()
        }

        // Losing Wi-Fi cuts the list down to Play on mobile, now checked, and clears the chosen
        // device.
        setWifi(false, broadcast = true)
        assertEquals(listOf("Play on mobile" to true), viewModel.devicesFlow.value.map { it.label to it.isChecked })
        assertEquals(null, viewModel.deviceFlow.value)
    }

    @Test
    fun noSearchWithoutWifi() {
        setWifi(false)
        val viewModel = viewModel(startHome().requireActivity())
        // The search is requested anyway. The real-time sleep gives any discovery a chance to
        // answer, and idle drains the looper, so an unchanged list shows that no search ran.
        viewModel.startBrowser(1)
        Thread.sleep(1500)
        TestSupport.idle()
        assertEquals(listOf("Play on mobile"), viewModel.devicesFlow.value.map { it.label })
    }
}
