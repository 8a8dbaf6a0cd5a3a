/*
 * Shows AlbumsFragment as the whole screen and answers the ISystemBar hooks: a #F7F7F7 status bar
 * with lightStatusBar true, a white navigation bar with lightNavigationBar true, and clipping to
 * padding.
 */
package com.rallevex.screenmirroring.utils.media

import android.graphics.Color
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.rallevex.screenmirroring.IAct
import com.rallevex.screenmirroring.home.HomeViewModel
import silladus.basic.systembar.ISystemBar

class MediaActivity : AppCompatActivity(), IAct, ISystemBar {

    override fun statusBarColor(): Int {
        // parseColor reads the #RRGGBB form as a fully opaque ARGB int, and a string it can't
        // parse makes it throw IllegalArgumentException.
        return Color.parseColor("#F7F7F7")
    }

    override fun lightStatusBar(): Boolean {
        return true
    }

    /**
     * Created lazily on first access and kept for this activity across configuration changes.
     */
    private val viewModel: HomeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Puts AlbumsFragment straight into the content view, so no layout is inflated. After
        // recreation the restored fragments stay.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AlbumsFragment()).commit()
        }
    }

    override fun getNavigationBarColor(): Int {
        return Color.WHITE
    }

    override fun lightNavigationBar(): Boolean {
        return true
    }

    override fun isClipToPadding(): Boolean {
        return true
    }
}
