/*
 * End-to-end Robolectric tests that drive the app's screens for photos, videos, music and web
 * videos against a TV from StandInTvRule. Each test checks the UPnP actions the TV receives, in
 * order, and that the URI it was given serves the same bytes as the local file. Media answers
 * MediaStore queries from files written under a cast-test folder in tmpdir. homeWithTv connects to
 * the TV first. waitForTv moves the seen counter along, so each step checks only the actions sent
 * after the ones already matched.
 */
package com.rallevex.screenmirroring

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.rallevex.screenmirroring.TestSupport.app
import com.rallevex.screenmirroring.TestSupport.latestToast
import com.rallevex.screenmirroring.TestSupport.setWifi
import com.rallevex.screenmirroring.TestSupport.startHome
import com.rallevex.screenmirroring.TestSupport.tap
import com.rallevex.screenmirroring.TestSupport.tapText
import com.rallevex.screenmirroring.TestSupport.waitFor
import com.rallevex.screenmirroring.home.HomeFragment
import com.rallevex.screenmirroring.home.HomeViewModel
import com.rallevex.screenmirroring.music.MusicFragment
import com.rallevex.screenmirroring.video.NetVideoFragment
import com.rallevex.screenmirroring.video.VideoFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CastTest {
    @get:Rule
    val tvRule = StandInTvRule()
    private val tv get() = tvRule.tv
    private val dir = File(System.getProperty("java.io.tmpdir"), "cast-test").apply { mkdirs() }
    private val video = File(dir, "clip.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
    /**
     * Multiplying by 7 gives the song different bytes from the video, so a wrong file served would
     * fail the comparison.
     */
    private val song = File(dir, "song.mp3").apply { writeBytes(ByteArray(2000) { (it * 7).toByte() }) }

    /** MediaStore as a device holds it: one video (or none) without a thumbnail, and one song. */
    class Media : ContentProvider() {
        /**
         * Robolectric creates the provider itself, so the tests steer it through these companion
         * fields, which setUp resets.
         */
        companion object {
            var videos = true
            /**
             * Every thumbnail cursor handed out is kept here, so a test can check afterwards that
             * each one was closed.
             */
            val thumbnails = mutableListOf<Cursor>()
        }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
            // Media is a nested class, not an inner one, so it can't read the outer dir and builds
            // the same path again.
            val dir = File(System.getProperty("java.io.tmpdir"), "cast-test")
            val row = when {
                // Thumbnail lookups always get an empty cursor, so no item ever has a thumbnail.
                uri.path!!.endsWith("/thumbnails") -> return MatrixCursor(projection).also { thumbnails += it }
                uri.path!!.startsWith("/external/video/media") && !videos -> return MatrixCursor(projection)
                uri.path!!.startsWith("/external/video/media") -> mapOf("_id" to 7L, "_data" to "$dir/clip.mp4", "title" to "clip", "duration" to 3000L)
                uri.path!!.startsWith("/external/audio/media") -> mapOf("_id" to 9L, "_data" to "$dir/song.mp3", "title" to "Song", "artist" to "Band", "album" to "Live", "duration" to 2000L)
                else -> return null
            }
            // With a null projection every key becomes a column; a column the row lacks is filled
            // with null, so ["_id", "x"] gives the row [7, null].
            val columns = projection ?: row.keys.toTypedArray()
            return MatrixCursor(columns).apply { addRow(columns.map { row[it] }) }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        TestSupport.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        Media.videos = true
        Media.thumbnails.clear()
        setWifi(true)
    }

    /**
     * Picks the TV from the device chooser and waits for its name on the home screen and for the
     * connect's GetTransportInfo, which leaves seen at 1.
     */
    private fun homeWithTv(): HomeFragment {
        val home = startHome()
        tap(home.binding.tvSelectDevice)
        tapText("Living room TV")
        waitFor("the TV connected") { home.binding.tvSelectDevice.text == "Living room TV" }
        waitForTv("GetTransportInfo")
        return home
    }

    /**
     * JUnit builds a new instance for each test, so this count always starts at 0.
     */
    private var seen = 0

    /** Waits until the TV gets these actions after the ones already seen. */
    private fun waitForTv(vararg actions: String) {
        // Compares only the next actions.size entries after seen, so later actions can't fail an
        // earlier step; for example, with seen 1 it checks entries 1 to 3 for a three-action cast.
        waitFor("the TV to get ${actions.toList()} after ${tv.actions.take(seen)}") {
            tv.actions.drop(seen).take(actions.size) == actions.toList()
        }
        seen += actions.size
    }

    private fun row(screen: View, position: Int): View =
        screen.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun screen(main: FragmentActivity) = main.supportFragmentManager.findFragmentById(android.R.id.content)!!

    /** A file as the system's picker gives it from Downloads on recent Android: "raw:" and its path. */
    private fun fromDownloads(file: File): Uri {
        // The Downloads provider is registered with the DocumentsContract interface filter, so the
        // document URI is recognised as a document and its "raw:" path can be resolved.
        val provider = ProviderInfo().apply {
            authority = "com.android.providers.downloads.documents"
            packageName = "com.android.providers.downloads"
            name = "DownloadStorageProvider"
        }
        shadowOf(app.packageManager).addOrUpdateProvider(provider)
        shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(provider.packageName, provider.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        return DocumentsContract.buildDocumentUri(provider.authority, "raw:${file.path}")
    }

    @Test
    fun photosAreCastOneByOneWithOneSuccessToastPerSet() {
        val home = homeWithTv()
        // Two photos of 100 and 200 bytes with different fill values, so each served file can be
        // told apart.
        val photos = (1..2).map { i -> File(dir, "p$i.png").apply { writeBytes(ByteArray(100 * i) { i.toByte() }) } }
        val main = home.requireActivity()
        tapText("Photos")
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        val picked = Intent().apply {
            // The first photo is picked as a file URI and the second as a Downloads document URI,
            // so both kinds are resolved.
            clipData = ClipData.newRawUri("", Uri.fromFile(photos[0])).apply { addItem(ClipData.Item(fromDownloads(photos[1]))) }
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked)
        TestSupport.idle()
        val album = screen(main).requireView()
        // Tapping row 1 casts the second photo, and the TV downloads its exact bytes.
        tap(row(album, 1))
        waitForTv("GetTransportInfo", "SetAVTransportURI", "Play")
        assertArrayEquals(photos[1].readBytes(), URL(tv.currentUri).readBytes())
        waitFor("the success toast") { latestToast() == "Casting to the TV" }

        ShadowToast.reset()
        tap(album.findViewById(R.id.btn_next))
        TestSupport.idle()
        // Next and then previous land back on the first photo; only the final cast is checked.
        tap(album.findViewById(R.id.btn_prev))
        waitForTv("GetTransportInfo", "SetAVTransportURI", "Play")
        assertArrayEquals(photos[0].readBytes(), URL(tv.currentUri).readBytes())
        // The sleep and idle give a late toast time to show, so null proves only one success toast
        // came for this set.
        Thread.sleep(300)
        TestSupport.idle()
        assertEquals(null, latestToast())

        // Play steps on at the chosen interval, the first one: 3 s.
        tap(album.findViewById(R.id.btn_play))
        waitForTv("GetTransportInfo", "SetAVTransportURI", "Play")
        // Moving the main looper's clock 3 s fires the slideshow step to the next photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitForTv("GetTransportInfo", "SetAVTransportURI", "Play")
        assertArrayEquals(photos[1].readBytes(), URL(tv.currentUri).readBytes())
    }

    @Test
    fun aVideoPickedByFolderPlaysLocallyAndOnTheTvAndFollowsItsControls() {
        val home = homeWithTv()
        val main = home.requireActivity()
        tapText("Videos")
        val request = shadowOf(main).nextStartedActivityForResult
        // MediaActivity gets the app's own pick intent; tapping the folder named after dir opens
        // its videos.
        val media = TestSupport.launch(com.rallevex.screenmirroring.utils.media.MediaActivity::class.java, request.intent)
        tapText("cast-test")
        // Opening the folder must have asked for thumbnails and closed every cursor it got.
        assertTrue("thumbnail lookups closed", Media.thumbnails.isNotEmpty() && Media.thumbnails.all { it.isClosed })
        tap(row(media.supportFragmentManager.findFragmentById(android.R.id.content)!!.requireView(), 0))
        assertEquals(100, shadowOf(media).resultCode)
        // The app answers with code 100, and that code and intent are fed back to the main
        // activity as its result.
        shadowOf(main).receiveResult(request.intent, 100, shadowOf(media).resultIntent)
        TestSupport.idle()
        val fragment = screen(main) as VideoFragment
        val player = fragment.requireView().findViewById<com.rallevex.screenmirroring.video.VideoPreviewPlayer>(R.id.videoPlayer)
        // The start button toggles: the first tap casts, then each later tap sends Pause or Play.
        tap(player.findViewById(R.id.start))
        waitForTv("GetTransportInfo", "SetAVTransportURI", "Play")
        assertArrayEquals(video.readBytes(), URL(tv.currentUri).readBytes())
        tap(player.findViewById(R.id.start))
        waitForTv("Pause")
        tap(player.findViewById(R.id.start))
        waitForTv("Play")
        player.findViewById<SeekBar>(R.id.progress).progress = 1500
        // Setting progress doesn't fire the stop-tracking callback, so it is called directly to
        // make the player seek.
        shadowOf(player.findViewById<SeekBar>(R.id.progress)).onSeekBarChangeListener.onStopTrackingTouch(player.findViewById(R.id.progress))
        waitForTv("Seek")
        assertEquals("0:00:01", tv.seekTarget)

        // Leaving the video screen must stop playback on the TV.
        main.onBackPressedDispatcher.onBackPressed()
        waitForTv("Stop")
    }

    @Test
    fun aLibraryWithoutVideosEndsTheLoadingDialog() {
        Media.videos = false
        TestSupport.launch(com.rallevex.screenmirroring.utils.media.MediaActivity::class.java)
        // With no videos the loading dialog must still close, not keep spinning.
        waitFor("the loading dialog to end") { ShadowDialog.getLatestDialog()?.isShowing != true }
    }

    @Test
    fun aSongPlaysLocallyAndOnTheTvAndPauses() {
        val main = homeWithTv().requireActivity()
        tapText("Music")
        val fragment = screen(main) as MusicFragment
        // Tapping the song both casts it and starts the local player.
        tapText("Song")
        waitForTv("GetTransportInfo", "SetAVTransportURI", "Play")
        assertArrayEquals(song.readBytes(), URL(tv.currentUri).readBytes())
        val player = fragment.requireView().findViewById<com.rallevex.screenmirroring.music.MusicPreviewPlayer>(R.id.musicPlayer)
        assertTrue(player.isInPlayingState)
        tap(player.findViewById(R.id.start))
        waitForTv("Pause")
    }

    @Test
    fun aVideoThatAWebPageLoadsIsFoundAndCast() {
        val main = homeWithTv().requireActivity()
        tapText("Web videos")
        val fragment = screen(main) as NetVideoFragment
        val web = fragment.binding.webView
        fragment.requireView().findViewById<EditText>(R.id.et_content).apply {
            // Text without a scheme is loaded as an https URL, and the GO action starts the load.
            setText("example.invalid/page")
            onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO)
        }
        assertEquals("https://example.invalid/page", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://example.invalid/page", null)
        // Four seconds after the page starts with no media request seen, the no-video toast
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("No video found on this page", latestToast())

        // An m3u8 request intercepted from the page is taken as the video, and it is cast with its
        // query string kept.
        client.shouldInterceptRequest(web, request("https://cdn.example.invalid/v/movie.m3u8?token=1"))
        TestSupport.idle()
        assertTrue(latestToast()!!.startsWith("A video was found"))
        tap(fragment.binding.btnRight)
        waitForTv("GetTransportInfo", "SetAVTransportURI", "Play")
        assertEquals("https://cdn.example.invalid/v/movie.m3u8?token=1", tv.currentUri)
    }

    @Test
    fun playIsIgnoredWithoutAnItemType() {
        val home = homeWithTv()
        val viewModel = ViewModelProvider(home.requireActivity())[HomeViewModel::class.java]
        viewModel.play(video.path)
        // The sleep and idle give any background cast work time to reach the TV, so the bare
        // GetTransportInfo shows that nothing was sent.
        Thread.sleep(500)
        TestSupport.idle()
        assertEquals(listOf("GetTransportInfo"), tv.actions)
    }

    /**
     * Only the URL varies; the other fields give a plain GET that is not for the main frame.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
