/*
 * Downloads an ad-parameter JSON file in a background coroutine, parses it into the shared
 * `parameters`, and saves the result to SharedPreferences. It also picks the ad platform from two
 * enable flags. `asyLoadAdParameter` reloads cached values first, then starts the download, then
 * calls `initAds` straight away without waiting. So the platform choice uses the cached or earlier
 * parameters, not the ones being downloaded.
 */
package com.rallevex.screenmirroring.ad

import android.content.Context
import android.util.Log

import com.rallevex.ads.AdsInstance
import com.rallevex.ads.parameter.AdsParameterParser
import com.rallevex.ads.parameter.BaseAdParameterContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber
import kotlin.coroutines.EmptyCoroutineContext

object AdParameterContext : BaseAdParameterContext() {
    var parameters: AdParameter = AdParameter()

    private val coroutineScope = CoroutineScope(EmptyCoroutineContext)
    private var loadJob: Job? = null

    /**
     * Feeds the raw JSON, the channel and a fixed version string through the base class's
     * `updateParameters`, then parses the result. It replaces `parameters` before saving, so
     * readers see the new values first.
     */
    suspend fun decodeParameters(json: String, context: Context, channel: String) {
        val data = updateParameters(json, channel, "1.0.1")
        parameters = AdsParameterParser.parseJson(context, AdParameter::class.java, data)
        parameters.updateToSharePreferences(context)
    }

    fun reloadFromSP(context: Context){
        parameters.loadFromSharePreferencesIfNeed(context)
    }

    fun initAds(applicationContext: Context, useOldCsj: Boolean): Boolean {
        // Both flags on gives `PLATFORM_UNSET`, only `admobEnable` gives ADMOB, only `planeEnable`
        // gives CSJ. Neither gives -1, and then `initInstance` is skipped.
        val platform = if (parameters.admobEnable && parameters.planeEnable) {
            AdsInstance.PLATFORM_UNSET
        } else if (parameters.admobEnable) {
            AdsInstance.PLATFORM_ADMOB
        } else if (parameters.planeEnable) {
            AdsInstance.PLATFORM_CSJ
        } else {
            -1
        }
        if (platform != -1) AdsInstance.initInstance(applicationContext, platform, useOldCsj)
        // The result comes from what `AdsInstance` reports, not from the local choice. It is true
        // whenever that value is not -1.
        val currentPlatform = AdsInstance.getCurrentPlatform()
        Log.d("Ads", "initAds with platform: $currentPlatform")
        return currentPlatform != -1
    }

    fun asyLoadAdParameter(
        context: Context,
        channel: String,
        id: String,
        key: String,
        endPoint: String = "oss-cn-hongkong",
        useOldCsj: Boolean = false
    ) {
        val url = "https://$id.$endPoint.aliyuncs.com/$key.json"
        reloadFromSP(context)
        // `loadJob` is set to null at the end of the coroutine, whether or not the download
        // worked.
        loadJob = coroutineScope.launch {
            if (isActive) {
                // Download failures are ignored; the cached parameters stay in use
                kotlin.runCatching {
                    // A missing body throws on `!!`. That throw, like network or parse errors, is
                    // absorbed by `runCatching`.
                    val str = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()
                    Timber.e(str)
                    decodeParameters(str, context, channel)
                }
            }
            loadJob = null
        }
        initAds(context, useOldCsj)
    }
}
