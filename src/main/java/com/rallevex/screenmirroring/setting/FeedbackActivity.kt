/*
 * Collects feedback text and an optional e-mail and posts them as one JSON object with OkHttp.
 * commit checks the text and connectivity on the main thread and builds the body with the shared
 * Gson. It then disables the button and sends the request on the IO dispatcher inside
 * lifecycleScope. Any exception or non-2xx response counts as failure. The button is enabled again
 * either way, and only a success closes the screen.
 */
package com.rallevex.screenmirroring.setting

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cc.taylorzhang.singleclick.onSingleClick
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.rallevex.screenmirroring.BuildConfig
import com.rallevex.screenmirroring.IAct
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.databinding.ActivityFeedbackBinding
import com.rallevex.screenmirroring.di.SingletonProvider
import com.rallevex.screenmirroring.utils.viewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the user's feedback, with an optional e-mail address, as JSON to the feedback address.
 */
class FeedbackActivity : AppCompatActivity(), IAct {

    private val binding: ActivityFeedbackBinding by viewBinding()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.titleBar.tvTitle.text = getString(R.string.feedback)
        binding.titleBar.icBack.setOnClickListener { finish() }
        binding.btnCommit.onSingleClick { commit() }
    }

    private fun commit() {
        // Trimmed, so text made only of whitespace counts as empty and is rejected before anything
        // is sent.
        val content = binding.etContent.text.toString().trim()
        if (content.isEmpty()) {
            ToastUtils.showShort(R.string.feedback_tip1)
            return
        }
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showShort(R.string.feedback_network_error)
            return
        }
        // An empty e-mail is sent as "" rather than left out; channel carries the build flavor.
        val body = SingletonProvider.gson.toJson(
            mapOf(
                "content" to content,
                "email" to binding.etEmail.text.toString().trim(),
                "package" to packageName,
                "channel" to BuildConfig.FLAVOR,
            )
        )
        // Blocks a second submit while the request is in flight.
        binding.btnCommit.isEnabled = false
        lifecycleScope.launch {
            val sent = withContext(Dispatchers.IO) {
                // Any thrown exception, such as an I/O error or a bad URL, becomes false instead
                // of reaching the coroutine.
                runCatching {
                    val request = Request.Builder().url(feedbackUrl())
                        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()
                    // use closes the response; only a 2xx status counts as sent.
                    OkHttpClient().newCall(request).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
            // If the activity is destroyed mid-request, lifecycleScope cancels the coroutine and
            // these UI updates never run.
            binding.btnCommit.isEnabled = true
            if (sent) {
                ToastUtils.showShort(R.string.thank_feedback)
                finish()
            } else {
                ToastUtils.showShort(R.string.feedback_network_error)
            }
        }
    }

    /**
     * feedbackUrl is read on every send, so a property set at runtime applies to the next commit.
     */
    companion object {
        /** The setting that names where feedback goes: the system property feedback.url, else the default. */
        fun feedbackUrl(): String = System.getProperty("feedback.url") ?: "https://feedback.example.com/screen-mirroring"
    }
}
