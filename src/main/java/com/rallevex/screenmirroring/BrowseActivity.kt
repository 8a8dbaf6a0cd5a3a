/*
 * A plain web viewer. startUrl launches it from anywhere with a title and a URL, onCreate shows
 * both, and the back icon closes the screen.
 */
package com.rallevex.screenmirroring

import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.rallevex.screenmirroring.databinding.ActivityBaseBinding
import com.rallevex.screenmirroring.utils.viewBinding
import silladus.basic.util.AppContext

/**
 * Shows the web page of the "url" extra under the "title" extra.
 */
class BrowseActivity : AppCompatActivity(), IAct {

    private val binding: ActivityBaseBinding by viewBinding()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.titleBar.tvTitle.text = intent.getStringExtra("title")
        binding.titleBar.icBack.setOnClickListener { finish() }
        // A WebViewClient keeps link clicks inside this WebView instead of handing them to another
        // app.
        binding.webView.webViewClient = WebViewClient()
        // Without a url extra the page stays blank.
        intent.getStringExtra("url")?.let { binding.webView.loadUrl(it) }
    }

    companion object {
        /**
         * Starts from the application context, which is not an activity, so the new-task flag is
         * required.
         */
        fun startUrl(title: String, url: String) {
            val context = AppContext.get()
            context.startActivity(
                Intent(context, BrowseActivity::class.java)
                    .putExtra("title", title)
                    .putExtra("url", url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
