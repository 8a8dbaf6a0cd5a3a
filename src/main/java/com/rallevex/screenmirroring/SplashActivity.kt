/*
 * Acts as the launch screen and chooses one of two paths. On the first start it only shows
 * PrivacyDialog. Accepting that dialog starts this activity again, so the check runs a second
 * time. Otherwise it sets up the SDK and asks for a launch interstitial ad, and its callback is
 * the only place that moves on to MainActivity.
 */
package com.rallevex.screenmirroring

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rallevex.ads.AdsInstance
import com.rallevex.screenmirroring.ad.AdParameterContext
import com.rallevex.screenmirroring.utils.SharedPreferencesUtil
import silladus.basic.ActivityInitConfig
import silladus.basic.util.ActivityStackManager
import silladus.basic.util.AppContext

class SplashActivity : AppCompatActivity(), IAct {

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInitConfig.requestFullScreen(this)
        super.onCreate(savedInstanceState)

        gotoMain()
    }


    private fun gotoMain() {
        if (SharedPreferencesUtil.System.isFirstStart()) {
            PrivacyDialog().show(
                supportFragmentManager,
                "PrivacyDialog"
            )
        } else {
            // Throws ClassCastException if the application object is not App.
            val app = AppContext.get() as App
            // Runs only on the non-first-start path, so the SDK is never set up while the privacy
            // dialog is pending.
            app.initSdk()

            AdsInstance.tryLoadInterstitialAds(
                this,
                "launchInterval",
                AdParameterContext.parameters.launchInterval,
                3 * 1000
            ) {
                ActivityStackManager.getInstance().toggleActivity(MainActivity::class.java)
            }
        }
    }

    override fun onBackPressed() {
        // 屏蔽开屏的返回键
    }
}
