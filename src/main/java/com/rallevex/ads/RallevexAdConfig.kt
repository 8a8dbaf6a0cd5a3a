/*
 * Holds one process-wide ad configuration and picks ad unit ids from it. Call set before reading
 * any getter: data is lateinit, so an earlier read throws UninitializedPropertyAccessException.
 * When debug is on, the getters return fixed ids instead of the configured ones.
 */
package com.rallevex.ads

object RallevexAdConfig {
    lateinit var data: ConfigData

    fun set(data: ConfigData) {
        RallevexAdConfig.data = data
    }

    val debug: Boolean
        get() = data.debug

    val log: Boolean
        get() = data.log

    val adModBannerId: String?
        get() {
            return if (debug) {
                "ca-app-pub-3940256099942544/6300978111"
            } else {
                data.adModData.bannerId
            }
        }

    val adModInterstitialAd: String?
        get() {
            return if (debug) {
                "ca-app-pub-3940256099942544/1033173712"
            } else {
                data.adModData.interstitialAd
            }
        }

    val adModRewardAd: String?
        get() {
            return if (debug) {
                // In debug mode, a missing or empty configured reward id yields an empty string,
                // so the fixed id is returned only when a real id is configured.
                if (data.adModData.rewordId.isNullOrEmpty()) ""
                else "ca-app-pub-3940256099942544/5224354917" // 谷歌测试 Reward 广告 id
            } else {
                data.adModData.rewordId
            }
        }

    /**
     * debug defaults to true, so the configured ids are used only when false is passed explicitly.
     */
    data class ConfigData(
        val debug: Boolean = true,
        val log: Boolean = true,
        val adModData: PlatformData,
        val csjData: PlatformData,
    )

    data class PlatformData(
        val appName: String? = null,
        val appId: String? = null,
        val splashId: String? = null,
        val bannerId: String? = null,
        val interstitialAd: String? = null,
        val rewordId: String? = null,
        val rewordName: String? = null,
    )
}
