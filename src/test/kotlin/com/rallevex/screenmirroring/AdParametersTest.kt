/*
 * Tests how AdParameterContext decodes, saves and reloads downloaded parameters and picks an ad
 * platform, and how CommentDialogController.tryShow counts calls per key and keeps quiet for a set
 * number of hours after a show. Both are singletons. Each test starts from default parameters and
 * from a controller whose preferences and in-memory counts are cleared through reflection.
 * dialogPrefs reads the controller's lazily created preferences through the Kotlin delegate field
 * behind its sp property.
 */
package com.rallevex.screenmirroring

import android.content.SharedPreferences
import com.rallevex.ads.AdsInstance
import com.rallevex.screenmirroring.TestSupport.app
import com.rallevex.screenmirroring.ad.AdParameter
import com.rallevex.screenmirroring.ad.AdParameterContext
import com.rallevex.screenmirroring.ad.CommentDialogController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CommentDialogController's preferences, bound once to the first test's application. */
private fun dialogPrefs(): SharedPreferences = CommentDialogController::class.java.getDeclaredField("sp\$delegate")
    .apply { isAccessible = true }.get(CommentDialogController).let { (it as Lazy<*>).value as SharedPreferences }

/** Forgets the counts and the last shown time that earlier tests left in CommentDialogController. */
internal fun resetDialogController() {
    // commit() writes synchronously, so the next tryShow sees the cleared counts and shown time.
    dialogPrefs().edit().clear().commit()
    (CommentDialogController::class.java.getDeclaredField("dialogCount").apply { isAccessible = true }
        .get(CommentDialogController) as HashMap<*, *>).clear()
}

@RunWith(RobolectricTestRunner::class)
class AdParametersTest {
    @Before
    fun setUp() {
        // Defaults first, so values from an earlier test never leak into the expected object.
        AdParameterContext.parameters = AdParameter()
        resetDialogController()
    }

    @Test
    fun downloadedParametersAreDecodedSavedAndReadBackOnALaterStart() {
        // The expected values all come from the 1.0.1 block. google's p1-1 of 3 overrides the
        // default 7, the string "12" becomes the int 12, and the huawei entry and the 1.0.0 block
        // leave no trace; the entry whose value is the string "no" leaves its field at the
        // default.
        val json = """{"1.0.0": {"default": {"p1-1": 1}},
            "1.0.1": {"default": {"p1-1": 7, "p1-3": "12", "p2-1": true, "S.Ad.首页": false, "S.Ad.设置页": "no"},
                      "google": {"p1-1": 3}, "huawei": {"p2-2": true}}}"""
        // decodeParameters runs inside runBlocking, so the test waits for it to finish.
        runBlocking { AdParameterContext.decodeParameters(json, app, "google") }

        // Resetting to defaults before reloadFromSP proves the values come back from preferences,
        // not from memory.
        AdParameterContext.parameters = AdParameter()
        AdParameterContext.reloadFromSP(app)
        val expected = AdParameter(launchInterval = 3, screenInterval = 12, admobEnable = true, pageHome = false)
        assertEquals(expected, AdParameterContext.parameters)
    }

    @Test
    fun initAdsPicksThePlatformFromAdmobAndPlaneEnable() {
        fun init(admob: Boolean, plane: Boolean): Boolean {
            AdParameterContext.parameters = AdParameter(admobEnable = admob, planeEnable = plane)
            return AdParameterContext.initAds(app, false)
        }
        // Only admob gives ADMOB, only plane gives CSJ, both give UNSET, and initAds returns true
        // each time.
        for ((admob, plane, platform) in listOf(
            Triple(true, false, AdsInstance.PLATFORM_ADMOB),
            Triple(false, true, AdsInstance.PLATFORM_CSJ),
            Triple(true, true, AdsInstance.PLATFORM_UNSET),
        )) {
            assertEquals(true, init(admob, plane))
            assertEquals(platform, AdsInstance.getCurrentPlatform())
        }
        // With both flags off, the UNSET left by the last row stays current.
        assertEquals("neither inits: the platform set before stays", true, init(admob = false, plane = false))
        assertEquals(AdsInstance.PLATFORM_UNSET, AdsInstance.getCurrentPlatform())
    }

    private fun shows(key: String, interval: Int, ignoreHours: Int = 0): Boolean {
        var shown = false
        var skipped = false
        // tryShow must call exactly one of its two lambdas; the check below fails if it calls both
        // or neither.
        CommentDialogController.tryShow(key, interval, ignoreHours, { skipped = true }) { shown = true }
        assertEquals(!shown, skipped)
        return shown
    }

    @Test
    fun recommendDialogShowsOnEveryIntervalthCountAndNeverForZero() {
        // With interval 3, the count per key shows on calls 3 and 6; with interval 0 it never
        // shows.
        assertEquals(listOf(false, false, true, false, false, true), (1..6).map { shows("rule", 3) })
        assertEquals(listOf(false, false), (1..2).map { shows("never", 0) })
    }

    @Test
    fun recommendDialogKeepsQuietForTheHoursAfterOneWasShown() {
        // A show with 1 quiet hour silences the next key too, even though its count meets interval
        // 1; with 0 quiet hours it shows at once.
        assertEquals(true, shows("first", 1, 1))
        assertEquals(false, shows("second", 1, 1))
        assertEquals("no quiet hours", true, shows("second", 1, 0))

        val twoHoursAgo = System.currentTimeMillis() - 2 * 60 * 60 * 1000
        // Sets the last shown time two hours back: 3 quiet hours still hold it, while 1 has
        // passed.
        dialogPrefs().edit().putLong("currentTimeMills", twoHoursAgo).commit()
        assertEquals(false, shows("third", 1, 3))
        assertEquals(true, shows("third", 1, 1))
    }
}
