/*
 * Holds the agreement URLs and labels, and builds text in which given phrases become tappable and
 * blue. buildSpannable marks the first occurrence of each map key with that key's ClickableSpan
 * and with a colour span over the same range.
 */
package com.rallevex.screenmirroring.utils

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import com.rallevex.screenmirroring.R

/**
 * Resolved on first access, so getString must be usable by then.
 */
val user_agreement_url  by lazy {  getString(R.string.user_agreement_url) + getString(R.string.app_name) }
val privacy_policy_url by lazy {  getString(R.string.privacy_policy_url) + getString(R.string.app_name) }
const val NETWORK = "file:///android_asset/network.html"
const val PRIVACY = "file:///android_asset/privacy.html"
const val LABEL_NETWORK = "《用户协议》"
const val LABEL_PRIVACY = "《隐私政策》"

fun buildSpannable(content:String,map:Map<String, ClickableSpan>):Spannable{
    //创建字符构造器
    val spannableString = SpannableString(content)

    for ((key,value) in map) {
        // For "read 《用户协议》" with the key 《用户协议》, this is 5, giving the span range 5 to 11.
        val startIndex = content.indexOf(key)
        spannableString.setSpan(
            value,
            startIndex,
            startIndex + key.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#ff3c97ff")),
            startIndex,
            startIndex+ key.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
    }

    return SpannableStringBuilder().append(spannableString)
}
