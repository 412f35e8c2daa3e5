/*
 * Drives the film layer through the MBMPlayer bridge of a started activity, with a 10-second WAV
 * served locally. The cases are playing to the end, live in fullscreen, failing and retried
 * streams, a stalled stream, stop, and switching between card and fullscreen. Messages to the page
 * are read from the last evaluated JavaScript, and warteBis moves the clock.
 */
package com.syretro.mbm

import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Die Filmebene, wie die Seite sie über MBMPlayer steuert. */
@RunWith(RobolectricTestRunner::class)
class WiedergabeTest {
    private val bediener = Bediener().apply { liefere("/film/klang.wav", 200, "audio/wav", wav(10)) }
    private val app = starte()
    private val p = app.spieler
    /**
     * Null once the film layer is empty.
     */
    private val flaeche get() = app.filmebene.getChildAt(0) as PlayerView?

    @After
    fun ende() = bediener.stop()

    @Test
    fun spieltEinenFilmBisZumEnde() {
        p.play(bediener.adresse("/film/klang.wav"))
        // The page is told through guarded window calls; warteBis checks after every task, so this
        // message is seen before the next one replaces it.
        warteBis { app.ansage == "window.MBMPlayerStarted && MBMPlayerStarted()" }
        assertTrue(p.isPlayingNow())
        // The WAV's PCM appears as an audio/raw track.
        assertTrue(p.tracks().contains("audio/raw"))
        warteBis { app.ansage == "window.MBMFilmZuEnde && MBMFilmZuEnde()" }
        assertEquals("ENDED", p.state())
        assertTrue(p.stats().startsWith("zustand="))
    }

    @Test
    fun liveImVollbildBautEinenNeuenKern() {
        bediener.liefere("/live/klang.wav", 200, "audio/wav", wav(10))
        p.play(bediener.adresse("/film/klang.wav"))
        val filmKern = flaeche!!.player
        p.setFullscreen(true)
        assertFalse(p.isLive)
        p.play(bediener.adresse("/live/klang.wav"))
        assertTrue(p.isLive)
        // After the second play isLive is true, and the view holds a different player than before.
        assertNotSame(filmKern, flaeche!!.player)
    }

    @Test
    fun gibtBeiFehlendemStromAuf() {
        bediener.liefere("/weg.wav", 404, "text/plain", ByteArray(0))
        p.play(bediener.adresse("/weg.wav"))
        warteBis { p.lastStatus() != 0 && p.state() == "IDLE" }
        assertEquals(404, p.lastStatus())
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", p.lastError())
        // A 404 counts as a broken source: the bridge reports quelleKaputt right away and removes
        // the view.
        assertEquals("window.MBMPlayerFailed && MBMPlayerFailed('player.quelleKaputt')", app.ansage)
        assertEquals(0, app.filmebene.childCount)
        val einLauf = bediener.anfragen("/weg.wav")

        // 503 is a network failure: retried by the bridge, then given up.
        bediener.liefere("/voll.wav", 503, "text/plain", ByteArray(0))
        p.play(bediener.adresse("/voll.wav"))
        warteBis { app.ansage.contains("player.nothingArrives") }
        assertEquals("IDLE", p.state())
        assertEquals(503, p.lastStatus())
        // More requests to the 503 path than the 404 one received show the retries.
        assertTrue(bediener.anfragen("/voll.wav") > einLauf)
    }

    @Test
    fun stillstandStartetNeuUndGibtBeimDrittenAuf() {
        bediener.liefereHaengend("/film/haengt.wav")
        p.play(bediener.adresse("/film/haengt.wav"))
        // A second per step, with time for each restart to reach the server.
        warteBis(Duration.ofSeconds(1), ruheMs = 50) { app.ansage.contains("MBMPlayerFailed") }
        assertEquals("window.MBMPlayerFailed && MBMPlayerFailed('player.nothingArrives')", app.ansage)
        // Three requests reached the server before the bridge reported nothingArrives and went
        // back to IDLE.
        assertEquals(3, bediener.anfragen("/film/haengt.wav"))
        assertEquals("IDLE", p.state())
    }

    @Test
    fun stopRaeumtAuf() {
        p.play(bediener.adresse("/film/klang.wav"))
        val wach = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // Playback keeps the screen on; stop clears the flag, removes the view and returns to
        // IDLE.
        assertTrue(app.window.attributes.flags and wach != 0)
        p.stop()
        assertEquals("IDLE", p.state())
        assertEquals(0, app.filmebene.childCount)
        assertEquals(0, app.window.attributes.flags and wach)

        // A stop while a retry waits: the retry stays away.
        bediener.liefere("/voll.wav", 503, "text/plain", ByteArray(0))
        p.play(bediener.adresse("/voll.wav"))
        warteBis { p.lastStatus() == 503 }
        p.stop()
        // Four seconds of looper time pass after the stop; a retry would have set lastError or
        // added a view again.
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(50) }
        assertEquals("IDLE", p.state())
        assertEquals("", p.lastError())
        assertEquals(0, app.filmebene.childCount)
    }

    @Test
    fun wechseltZwischenKarteUndVollbild() {
        p.play(bediener.adresse("/film/klang.wav"))
        val v = flaeche!!
        val kern = v.player
        p.setFullscreen(true)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, v.layoutParams.width)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, v.layoutParams.height)
        p.setFullscreen(false)
        val karte = v.layoutParams as FrameLayout.LayoutParams
        // Outside fullscreen the card keeps 16:9 in the bottom start corner, and the same view and
        // player survive both switches.
        assertEquals(karte.width * 9 / 16, karte.height)
        assertEquals(Gravity.BOTTOM or Gravity.START, karte.gravity)
        assertSame(v, flaeche)
        assertSame(kern, v.player)
    }
}
