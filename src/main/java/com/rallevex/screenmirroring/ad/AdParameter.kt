/*
 * Defines a mutable record of ad settings: per-page switches, interval counts, two enable switches
 * and dialog counts. Each value is bound to a JSON key by a JsonKey annotation on its backing
 * field.
 */
package com.rallevex.screenmirroring.ad

import com.rallevex.ads.parameter.BaseAdsParameter
import com.rallevex.ads.parameter.annotation.JsonKey

/**
 * Every property is a var with a default, so the class can be built with no arguments and its
 * values overwritten in place. Page flags default to true, the two p2 switches to false, and
 * intervals and dialog values to small positive integers.
 */
data class AdParameter(
    @field:JsonKey(key = "S.Ad.首页") var pageHome: Boolean = true,
    @field:JsonKey(key = "S.Ad.设置页") var pageSetting: Boolean = true,
    @field:JsonKey(key = "S.Ad.照片投屏页") var pageImage: Boolean = true,
    @field:JsonKey(key = "S.Ad.视频选择页Banner") var pageVideo: Boolean = true,
    @field:JsonKey(key = "S.Ad.音乐投屏页Banner") var pageMusic: Boolean = true,
    @field:JsonKey(key = "S.Ad.网络视频投屏页") var pageNetVideo: Boolean = true,
    @field:JsonKey(key = "p1-1") var launchInterval: Int = 5,
    @field:JsonKey(key = "p1-2") var toggleInterval: Int = 5,
    @field:JsonKey(key = "p1-3") var screenInterval: Int = 10,
    @field:JsonKey(key = "p1-4") var imageInterval: Int = 10,
    @field:JsonKey(key = "p1-5") var musicInterval: Int = 10,
    @field:JsonKey(key = "p1-6") var videoInterval: Int = 10,
    @field:JsonKey(key = "p1-7") var netVideoInterval: Int = 10,
    @field:JsonKey(key = "p2-1") var admobEnable: Boolean = false,
    @field:JsonKey(key = "p2-2") var planeEnable: Boolean = false,
    @field:JsonKey(key = "p3-1") var shareRecommendDialog: Int = 1,
    @field:JsonKey(key = "p3-2") var launchRecommendDialog: Int = 5,
    @field:JsonKey(key = "p3-3") var dlnaRecommendDialog: Int = 3,
    @field:JsonKey(key = "p3-4") var ignoreRecommendDialog: Int = 1,
) : BaseAdsParameter()
