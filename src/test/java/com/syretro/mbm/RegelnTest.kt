/*
 * Tests the rules under playback and the logo cache. FailurePolicy turns an error name and an HTTP
 * status into a FailureKind, and then a kind and an attempt number into a Decision. PlayerMachine
 * accepts only some transitions and keeps a bounded history, StallWatch reports standing still
 * after a run of ticks, and LogoCache evicts by modification time.
 */
package com.syretro.mbm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Die Regeln, auf denen die Wiedergabe und der Logo-Cache ruhen. */
class RegelnTest {
    @get:Rule
    val ordner = TemporaryFolder()

    @Test
    fun fehlerWerdenEingeordnetUndEntschieden() {
        // HTTP status beats the name.
        assertEquals(FailureKind.NETWORK, FailurePolicy.classify("ERROR_CODE_DECODING_FAILED", 503))
        // The same name gives REFUSED for 403 and SOURCE for 410.
        assertEquals(FailureKind.REFUSED, FailurePolicy.classify("ERROR_CODE_IO_BAD_HTTP_STATUS", 403))
        assertEquals(FailureKind.SOURCE, FailurePolicy.classify("ERROR_CODE_IO_BAD_HTTP_STATUS", 410))
        // The name rules, first match wins.
        assertEquals(FailureKind.DECODER, FailurePolicy.classify("ERROR_CODE_AUDIO_DECODER_X", 0))
        assertEquals(FailureKind.AUDIO, FailurePolicy.classify("ERROR_CODE_AUDIO_TRACK_INIT_FAILED", 0))
        assertEquals(FailureKind.TIMEOUT, FailurePolicy.classify("ERROR_CODE_TIMEOUT", 0))
        assertEquals(FailureKind.NETWORK, FailurePolicy.classify("ERROR_CODE_IO_UNSPECIFIED", 0))
        assertEquals(FailureKind.SOURCE, FailurePolicy.classify("ERROR_CODE_PARSING_CONTAINER_MALFORMED", 0))
        assertEquals(FailureKind.UNKNOWN, FailurePolicy.classify("ERROR_CODE_REMOTE_ERROR", 0))

        // Decisions are compared whole; these retrying cases carry an empty message key, and AUDIO
        // and UNKNOWN set the third field.
        assertEquals(Decision(true, 3000, false, ""), FailurePolicy.decide(FailureKind.REFUSED, 2))
        assertEquals(Decision(true, 1000, false, ""), FailurePolicy.decide(FailureKind.NETWORK, 1))
        assertEquals(Decision(true, 2000, false, ""), FailurePolicy.decide(FailureKind.TIMEOUT, 2))
        assertEquals(Decision(true, 300, true, ""), FailurePolicy.decide(FailureKind.AUDIO, 2))
        assertEquals(Decision(true, 800, true, ""), FailurePolicy.decide(FailureKind.UNKNOWN, 1))
        // Only the message key is checked here: UNKNOWN already has one at attempt 2, and SOURCE
        // at attempt 1.
        assertEquals("player.nothingArrives", FailurePolicy.decide(FailureKind.UNKNOWN, 2).messageKey)
        assertEquals("player.quelleKaputt", FailurePolicy.decide(FailureKind.SOURCE, 1).messageKey)
        val aufgegeben = mapOf(
            FailureKind.REFUSED to "player.oneConnection", FailureKind.NETWORK to "player.nothingArrives",
            FailureKind.TIMEOUT to "player.nothingArrives", FailureKind.DECODER to "player.keinTon",
            FailureKind.AUDIO to "player.keinTon",
        )
        // At MAX_ATTEMPTS every listed kind stops with a delay of 0 and its own key.
        for ((art, schluessel) in aufgegeben) {
            assertEquals(Decision(false, 0, false, schluessel), FailurePolicy.decide(art, FailurePolicy.MAX_ATTEMPTS))
        }
    }

    @Test
    fun dieMaschineLaesstNurErlaubteUebergaenge() {
        val m = PlayerMachine()
        // A refused transition leaves both the state and the history untouched.
        assertFalse(m.to(PlayerState.PLAYING))
        assertEquals(PlayerState.IDLE, m.state)
        assertTrue(m.history.isEmpty())

        assertTrue(m.to(PlayerState.FAILED))
        assertTrue(m.to(PlayerState.PREPARING))
        // That makes 22 accepted transitions, yet the history holds 20 starting with PLAYING, so
        // the two earliest were dropped.
        repeat(10) { m.to(PlayerState.PLAYING); m.to(PlayerState.BUFFERING) }
        assertEquals(20, m.history.size)
        assertEquals(PlayerState.PLAYING, m.history.first())
        assertEquals(PlayerState.BUFFERING, m.history.last())
    }

    @Test
    fun dieWacheMeldetStillstand() {
        val w = StallWatch()
        assertFalse(w.tick(false, 1000))
        // Ticks 40 apart count as standing still, and 14 such ticks are not yet a stall.
        repeat(14) { assertFalse(w.tick(true, if (it % 2 == 0) 1040 else 1000)) }
        // Movement beyond the noise starts over.
        assertFalse(w.tick(true, 1200))
        repeat(14) { assertFalse(w.tick(true, 1200)) }
        // After a move, the 15th tick without change reports the stall and resets stillSeit to 0,
        // so the next report needs another 15.
        assertTrue(w.tick(true, 1200))
        assertEquals(0, w.stillSeit)
        repeat(14) { assertFalse(w.tick(true, 1200)) }
        assertTrue(w.tick(true, 1200))
    }

    @Test
    fun derLogoCacheVerdraengtDieAeltestenUnterAchtzigProzent() {
        val cache = LogoCache(ordner.root, grenzeBytes = 1000)
        val adressen = (1..5).map { "http://127.0.0.1/logo$it.png" }
        adressen.forEachIndexed { i, a ->
            cache.dateiFuer(a).writeBytes(ByteArray(190))
            cache.typDateiFuer(a).writeText("image/png")
            cache.dateiFuer(a).setLastModified(1_000_000L * (i + 1))
        }
        // Five 190-byte logos make 950 bytes, under the 1000-byte limit, so nothing is evicted.
        assertEquals(0, cache.platzSchaffen())
        // The oldest becomes the newest.
        cache.benutzt(cache.dateiFuer(adressen[0]))
        cache.dateiFuer("http://127.0.0.1/logo6.png").writeBytes(ByteArray(190))

        // The sixth logo brings the data to 1140 bytes; the two oldest, logo2 and logo3, are
        // evicted, which brings the data to 760 bytes, within 80 percent of the limit.
        assertEquals(2, cache.platzSchaffen())
        val geblieben = adressen.filter { cache.dateiFuer(it).exists() }
        assertEquals(listOf(adressen[0], adressen[3], adressen[4]), geblieben)
        assertFalse(cache.typDateiFuer(adressen[1]).exists())
        assertTrue(cache.groesse() <= 800)
        // Four data files and three type files: logo6 was written without a type file.
        assertEquals(7, ordner.root.list()!!.size)
    }
}
