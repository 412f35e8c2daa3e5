/*
 * Robolectric tests of MainActivity: the layer order and loaded address, the first key press in
 * fullscreen, the MENU key and its audio window, the crash record, and the logo cache. Every test
 * gets its own Bediener, stopped in ende. Streams come from it as hanging WAVs, so playback is
 * still running when keys arrive.
 */
package com.syretro.mbm

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val bediener = Bediener()

    @After
    fun ende() = bediener.stop()

    @Test
    fun startetDieSeiteUeberDerFilmebene() {
        val app = starte()
        // Without the system property, the default address is loaded.
        assertEquals(MainActivity.ADRESSE, shadowOf(app.seite).lastLoadedUrl)
        assertEquals(Color.TRANSPARENT, shadowOf(app.seite).backgroundColor)
        assertTrue(app.seite.settings.javaScriptEnabled)
        assertTrue(app.filmebene is FrameLayout)
        assertEquals(0, app.wurzel.indexOfChild(app.filmebene))
        // MBMUpdate is present, so these tests assume BuildConfig.DIREKT is true.
        assertTrue(shadowOf(app.seite).getJavascriptInterface("MBMUpdate") is Updater)
        assertTrue(app.spieler.isNative())

        // The setting points the app at this machine; the data of an intent from outside does not.
        val hier = bediener.adresse("/app/")
        System.setProperty("adresse", hier)
        val hierher = starte(Intent(Intent.ACTION_MAIN, Uri.parse("http://fremd.example/")))
        // Cleared right after the start because adresse() is read in onCreate, and a leftover
        // value would reach later tests.
        System.clearProperty("adresse")
        assertEquals(hier, shadowOf(hierher.seite).lastLoadedUrl)
    }

    @Test
    fun ersteTasteImVollbildZeigtDieSteuerung() {
        bediener.liefereHaengend("/film/haengt.wav")
        val app = starte()
        app.spieler.setFullscreen(true)
        app.spieler.play(bediener.adresse("/film/haengt.wav"))
        val flaeche = app.filmebene.getChildAt(0) as PlayerView
        // The controller hides itself after a second.
        warteBis(Duration.ofMillis(500)) { !flaeche.isControllerFullyVisible }
        val taste = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // The bridge reports DPAD_CENTER as handled, and the controller shows again.
        assertTrue(app.onKeyDown(taste.keyCode, taste))
        warteBis { flaeche.isControllerFullyVisible }
    }

    @Test
    fun menueOeffnetDasTonfensterNurBeiLaufendemStrom() {
        val menue = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)
        val app = starte()
        // With no stream running, MENU is not handled and no dialog opens.
        assertFalse(app.onKeyDown(menue.keyCode, menue))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        bediener.liefereHaengend("/film/haengt.wav")
        val adresse = bediener.adresse("/film/haengt.wav")
        app.spieler.setFullscreen(true)
        app.spieler.play(adresse)
        assertTrue(app.onKeyDown(menue.keyCode, menue))
        val fenster = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(fenster.isShowing)
        // Finds the button by its label anywhere in the dialog's view tree.
        alleKnoepfe(fenster.window!!.decorView).first { it.text == "+0,1 s" }.performClick()
        // The offset is stored per stream address: one click gives 100 ms for this address and 0
        // for another.
        assertEquals(100L, TonVersatz(app).apply { fuer(adresse) }.ms)
        assertEquals(0L, TonVersatz(app).apply { fuer(bediener.adresse("/film/anders.wav")) }.ms)
    }

    @Test
    fun merktSichDenLetztenAbsturz() {
        starte()
        // The handler from the first start is called directly; a second start then reads the file
        // that call wrote, so the record outlives the activity.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("Bild weg"))
        val p = starte().spieler
        assertTrue(p.lastCrash().contains("IllegalStateException: Bild weg"))
        p.clearCrash()
        assertEquals("", p.lastCrash())
    }

    @Test
    fun logosKommenAusDemCache() {
        val bild = byteArrayOf(1, 2, 3, 4, 5)
        bediener.liefere("/logo.png", 200, "image/png", bild)
        bediener.liefere("/fehlt.png", 404, "text/plain", ByteArray(0))
        val app = starte()
        val client = shadowOf(app.seite).webViewClient
        fun hole(pfad: String, accept: String = "image/webp,*/*") =
            client.shouldInterceptRequest(app.seite, anfrage(bediener.adresse(pfad), accept))

        // Two fetches and one server request show that the second fetch came from disk.
        repeat(2) {
            val antwort = hole("/logo.png")!!
            assertEquals("image/png", antwort.mimeType)
            assertArrayEquals(bild, antwort.data.readBytes())
        }
        assertEquals(1, bediener.anfragen("/logo.png"))

        assertNull(hole("/fehlt.png"))
        val logos = File(app.cacheDir, "logos")
        // The 404 left no file, so only the logo's data file and type file are there.
        assertEquals(2, logos.list()!!.size)
        // A non-image Accept header is passed through even for a cached address.
        assertNull(hole("/logo.png", "text/html"))
    }

    private fun alleKnoepfe(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { alleKnoepfe(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A minimal GET request outside the main frame, with only an Accept header.
     */
    private fun anfrage(adresse: String, accept: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(adresse)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to accept)
    }
}
