package com.rallevex.screenmirroring

import android.Manifest
import androidx.fragment.app.FragmentActivity
import com.lornerel.lib.screening.DLNAManager
import com.rallevex.screenmirroring.TestSupport.grant
import com.rallevex.screenmirroring.TestSupport.latestToast
import com.rallevex.screenmirroring.TestSupport.setWifi
import com.rallevex.screenmirroring.TestSupport.startHome
import com.rallevex.screenmirroring.TestSupport.tap
import com.rallevex.screenmirroring.TestSupport.tapText
import com.rallevex.screenmirroring.TestSupport.waitFor
import com.rallevex.screenmirroring.home.HomeViewModel
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.StandInTv

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val tv = StandInTv("Living room TV", 0, 0)

    @Before
    fun setUp() {
        tv.start()
        System.setProperty(DLNAManager.SSDP_PROPERTY, "127.0.0.1:${tv.ssdpPort}")
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        TestSupport.closeActivities()
        DLNAManager.getInstance().destroy()
        tv.stop()
        System.clearProperty(DLNAManager.SSDP_PROPERTY)
    }

    @Test
    fun homeShowsTheMenusAndTheWifiState() {
        setWifi(true)
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val home = startHome()
        assertEquals(4, home.adapter.itemCount)
        waitFor("the Wi-Fi name") { home.binding.btnConnectWifi.text == "Wi-Fi: Home Wi-Fi" }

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
        tapText("Living room TV")
        waitFor("the TV on home") { home.binding.tvSelectDevice.text == "Living room TV" }
        assertEquals("TV connected", latestToast())

        tap(home.binding.tvSelectDevice)
        tapText("Play on mobile")
        waitFor("the home label back") { home.binding.tvSelectDevice.text == "Tap to choose a TV" }
        assertEquals("TV disconnected", latestToast())
    }

    private fun viewModel(home: FragmentActivity) = ViewModelProvider(home)[HomeViewModel::class.java]

    @Test
    fun theCheckedTvStaysCheckedWhenTheListChangesAndWifiLostResetsTheList() {
        setWifi(true)
        val home = startHome()
        val viewModel = viewModel(home.requireActivity())
        tap(home.binding.tvSelectDevice)
        tapText("Living room TV")
        waitFor("the TV chosen") { viewModel.deviceFlow.value != null }

        val second = StandInTv("Bedroom TV", tv.ssdpPort + 1, 0)
        viewModel.startBrowser(1)
        waitFor("the TV checked after a new search") {
            viewModel.devicesFlow.value.map { it.label to it.isChecked } ==
                listOf("Play on mobile" to false, "Living room TV" to true)
        }
        second.stop()

        setWifi(false, broadcast = true)
        assertEquals(listOf("Play on mobile" to true), viewModel.devicesFlow.value.map { it.label to it.isChecked })
        assertEquals(null, viewModel.deviceFlow.value)
    }

    @Test
    fun noSearchWithoutWifi() {
        setWifi(false)
        val viewModel = viewModel(startHome().requireActivity())
        viewModel.startBrowser(1)
        Thread.sleep(1500)
        TestSupport.idle()
        assertEquals(listOf("Play on mobile"), viewModel.devicesFlow.value.map { it.label })
    }
}
