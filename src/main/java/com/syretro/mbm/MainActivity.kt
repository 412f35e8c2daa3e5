/*
 * Builds the screen from two full-size layers: an empty FrameLayout at the bottom, handed to
 * PlayerBridge as its film layer, and a transparent WebView with JavaScript above it that loads
 * adresse(). The page reaches native code through the bridge, registered as MBMPlayer, and through
 * an Updater registered as MBMUpdate only when BuildConfig.DIREKT is set. Image requests from the
 * page are answered from a LogoCache, and every other request is left to the WebView. Keys go to
 * the bridge first, and a crash handler installed before anything else keeps the last crash in a
 * file.
 */
package com.syretro.mbm

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Der Start: die Web-App als Gesicht, durchsichtig über der Filmebene,
 * die sie über MBMPlayer (und MBMUpdate) steuert.
 */
class MainActivity : Activity() {

    /**
     * Set in onCreate; onKeyDown and onDestroy throw if they are reached before it is assigned.
     */
    private lateinit var bridge: PlayerBridge

    private val logos by lazy { LogoCache(File(cacheDir, "logos")) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first, so a crash during the rest of setup is already recorded.
        absturzMelderEinsetzen()

        val ganz = ViewGroup.LayoutParams.MATCH_PARENT
        val wurzel = FrameLayout(this)
        // Die Filmebene liegt unten, die Seite darüber.
        val filmebene = FrameLayout(this)
        val seite = WebView(this).apply {
            // Durchsichtig, damit die Filmebene hinter der Seite zu sehen ist.
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest
                ): WebResourceResponse? = logo(request)
            }
        }
        wurzel.addView(filmebene, ganz, ganz)
        // Added second, so the page is drawn over the film layer; callers find the layers again by
        // index 0 and 1.
        wurzel.addView(seite, ganz, ganz)
        setContentView(wurzel)

        bridge = PlayerBridge(this, filmebene)
        // Assigned before loadUrl, so it is already set when the page starts calling MBMPlayer.
        bridge.webView = seite
        seite.addJavascriptInterface(bridge, "MBMPlayer")
        if (BuildConfig.DIREKT) seite.addJavascriptInterface(Updater(this), "MBMUpdate")
        seite.loadUrl(adresse())
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // MENU is consumed only when tonFenster() returns true; otherwise it goes on to handleKey
        // and then to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && bridge.tonFenster()) return true
        if (bridge.handleKey()) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        bridge.stop()
        super.onDestroy()
    }

    // ------------------------------------------------------------- logos

    /** Bilder der Seite kommen aus dem Logo-Cache; alles andere holt die WebView selbst. */
    private fun logo(anfrage: WebResourceRequest): WebResourceResponse? {
        if (anfrage.method != "GET") return null
        if (anfrage.requestHeaders["Accept"]?.startsWith("image/") != true) return null
        val adresse = anfrage.url.toString()
        val datei = logos.dateiFuer(adresse)
        // Each address has a data file and a type file; the type file holds the Content-Type that
        // later becomes the MIME type.
        val typ = logos.typDateiFuer(adresse)
        return try {
            if (datei.exists()) {
                // A hit makes no network request and marks the file as used, which moves it to the
                // newest end for eviction.
                logos.benutzt(datei)
            } else {
                val verbindung = URL(adresse).openConnection() as HttpURLConnection
                try {
                    // A non-2xx status returns before the data file is opened, so nothing is
                    // stored; the finally block still disconnects.
                    if (verbindung.responseCode !in 200..299) return null
                    verbindung.inputStream.use { ein -> datei.outputStream().use { ein.copyTo(it) } }
                    typ.writeText(verbindung.contentType ?: "image/*")
                } finally {
                    verbindung.disconnect()
                }
                // Eviction runs only after something new was stored, never on a hit.
                logos.platzSchaffen()
            }
            // The type is read back from disk, so hits and misses are answered the same way.
            WebResourceResponse(typ.readText(), null, datei.inputStream())
        } catch (e: IOException) {
            // Nichts Halbes bleibt liegen.
            datei.delete()
            typ.delete()
            // Null hands the request back to the WebView.
            null
        }
    }

    // ------------------------------------------------------------ absturz

    private fun absturzDatei() = File(filesDir, "absturz.txt")

    /** Der letzte Absturz der App, "" wenn keiner vermerkt ist. */
    @Throws(IOException::class)
    fun letzterAbsturz(): String = absturzDatei().let { if (it.exists()) it.readText() else "" }

    fun absturzVergessen() {
        absturzDatei().delete()
    }

    /**
     * Vermerkt einen Absturz, bevor der vorige Handler wie bisher läuft. Steht
     * schon ein Melder, tritt der neue an seine Stelle, statt sich davorzuhängen.
     */
    private fun absturzMelderEinsetzen() {
        val jetzt = Thread.getDefaultUncaughtExceptionHandler()
        // If an earlier start already installed a reporter, its davor is reused, so repeated
        // starts keep one reporter in front of the original handler instead of a chain.
        val davor = if (jetzt is AbsturzMelder) jetzt.davor else jetzt
        Thread.setDefaultUncaughtExceptionHandler(AbsturzMelder(absturzDatei(), davor))
    }

    private class AbsturzMelder(
        private val datei: File,
        val davor: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(faden: Thread, fehler: Throwable) {
            // A failed write is swallowed so that the previous handler still runs; each crash
            // overwrites the last.
            try {
                datei.writeText("Thread ${faden.name}\n${fehler.stackTraceToString()}")
            } catch (_: Throwable) {
            }
            davor?.uncaughtException(faden, fehler)
        }
    }

    /**
     * adresse() reads the property on every call, so a value set before a start decides what that
     * activity loads.
     */
    companion object {
        /** Die Adresse der Web-App; die Einstellung "adresse" ersetzt sie. */
        const val ADRESSE = "https://mbm.example/tv/"

        /**
         * Die Adresse, die geladen wird: die System-Eigenschaft "adresse", sonst [ADRESSE]. Die
         * Daten eines startenden Intents zählen nicht, denn jede App kann diesen Start rufen.
         */
        fun adresse(): String = System.getProperty("adresse") ?: ADRESSE
    }
}
