/*
 * Sets the app up in two stages. onCreate initialises the shared context helpers and registers
 * system bar styling for every activity. initSdk, called separately, configures both ad platforms
 * with the app's name and starts loading the ad parameters.
 */
package com.rallevex.screenmirroring

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.rallevex.ads.RallevexAdConfig
import com.rallevex.screenmirroring.ad.AdParameterContext
import silladus.basic.ActivityInitConfig
import silladus.basic.util.AppContext

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        Utils.init(this)
        // Registered in onCreate, before any activity starts, so every activity created afterwards
        // gets this config.
        registerActivityLifecycleCallbacks(ActivityInitConfig(SystemBarConfig(this)))
    }

    /**
     * Runs once the user has agreed to the privacy terms: ad configuration and parameters.
     */
    fun initSdk() {
        RallevexAdConfig.set(
            RallevexAdConfig.ConfigData(
                adModData = RallevexAdConfig.PlatformData(appName = getString(R.string.app_name)),
                csjData = RallevexAdConfig.PlatformData(appName = getString(R.string.app_name)),
            )
        )
        AdParameterContext.asyLoadAdParameter(this, BuildConfig.FLAVOR, AD_PARAMETER_BUCKET, AD_PARAMETER_KEY)
    }

    companion object {
        /** Where the ad parameter file is downloaded from: https://<bucket>.<end point>.aliyuncs.com/<key>.json */
        const val AD_PARAMETER_BUCKET = "screen-mirroring-config"
        /**
         * The bucket and the key together name the parameter file to download.
         */
        const val AD_PARAMETER_KEY = "ad_parameters"
    }
}
