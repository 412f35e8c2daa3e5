/*
 * Shared test helpers: a local HTTP server that serves a fixed body per path and counts requests,
 * a WAV generator, a starter for MainActivity, and accessors that find its layers by position and
 * its bridge by interface name. A test registers paths with liefere, starts the activity, drives
 * it, then waits with warteBis, which moves the main looper's clock until a condition holds. stop
 * must run afterwards so that held responses end.
 */
package com.syretro.mbm

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Ein Server auf 127.0.0.1, der die Seite, Ströme, Logos und Fassungen liefert. */
class Bediener {
    /**
     * Port 0 lets the system choose a free port, which adresse reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Holds back the rest of over-long responses until stop.
     */
    private val los = CountDownLatch(1)
    private val gezaehlt = ConcurrentHashMap<String, AtomicInteger>()

    init {
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun adresse(pfad: String) = "http://127.0.0.1:${server.address.port}$pfad"

    fun anfragen(pfad: String) = gezaehlt[pfad]?.get() ?: 0

    /** Antwortet mit [daten]; ist [laenge] größer, bleibt der Rest aus, bis der Server endet. */
    fun liefere(pfad: String, status: Int, typ: String, daten: ByteArray, laenge: Int = daten.size) {
        // Counts every request to the path, whatever its status; anfragen gives 0 for a path never
        // requested.
        server.createContext(pfad) { austausch ->
            gezaehlt.getOrPut(pfad) { AtomicInteger() }.incrementAndGet()
            austausch.responseHeaders.add("Content-Type", typ)
            // HttpServer treats a length of -1 as no body, so an empty array is sent as -1; a
            // longer declared length leaves the client expecting more bytes.
            austausch.sendResponseHeaders(status, if (laenge == 0) -1 else laenge.toLong())
            try {
                austausch.responseBody.write(daten)
                austausch.responseBody.flush()
                // The client then waits for the missing bytes until stop releases the latch;
                // errors after the server stops are ignored.
                if (laenge > daten.size) los.await()
                austausch.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Ein Strom, von dem eine halbe Sekunde ankommt, dann nichts mehr. */
    fun liefereHaengend(pfad: String) = wav(10).let { liefere(pfad, 200, "audio/wav", it.copyOf(8044), it.size) }

    fun stop() {
        los.countDown()
        server.stop(0)
    }
}

/** [sekunden] Sekunden 16-bit-PCM-WAV, mono, 8 kHz. */
fun wav(sekunden: Int): ByteArray {
    // Two bytes per sample at 8000 samples per second: 10 seconds give 160000 data bytes behind a
    // 44-byte header.
    val daten = sekunden * 8000 * 2
    val aus = ByteArrayOutputStream()
    fun text(s: String) = aus.write(s.toByteArray())
    // Little-endian: the lowest byte is written first, shifting 8 bits per byte.
    fun zahl(n: Int, bytes: Int) = repeat(bytes) { aus.write(n shr (8 * it) and 0xff) }
    text("RIFF"); zahl(36 + daten, 4); text("WAVE")
    text("fmt "); zahl(16, 4); zahl(1, 2); zahl(1, 2); zahl(8000, 4); zahl(16000, 4); zahl(2, 2); zahl(16, 2)
    text("data"); zahl(daten, 4)
    // A sawtooth that repeats every 40 samples, from -16000 up to 15200; masking writes negative
    // values in two's complement.
    repeat(daten / 2) { zahl(((it % 40) - 20) * 800, 2) }
    return aus.toByteArray()
}

fun starte(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

val MainActivity.wurzel get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
val MainActivity.filmebene get() = wurzel.getChildAt(0) as ViewGroup
val MainActivity.seite get() = wurzel.getChildAt(1) as WebView
val MainActivity.spieler get() = shadowOf(seite).getJavascriptInterface("MBMPlayer") as PlayerBridge
/**
 * Only the last evaluation is kept, and the value is empty before the first one.
 */
val MainActivity.ansage: String get() = shadowOf(seite).lastEvaluatedJavascript ?: ""

/**
 * Lässt die Zeit in Schritten von [schritt] laufen, je [ruheMs] echte Millisekunden dazwischen, bis [fertig] gilt.
 * Fällige Aufgaben laufen einzeln, mit [fertig] nach jeder, damit keine Ansage an die Seite von der nächsten verdeckt wird.
 */
fun warteBis(schritt: Duration = Duration.ofMillis(20), ruheMs: Long = 5, fertig: () -> Boolean) {
    // Gives up after 30 real seconds, so a condition that never comes true fails the test.
    val ende = System.currentTimeMillis() + 30_000
    val haupt = shadowOf(Looper.getMainLooper())
    while (!fertig()) {
        check(System.currentTimeMillis() < ende) { "gewartet, doch nichts geschah" }
        // Pending tasks run one at a time with a check after each; the clock moves only when the
        // looper is idle, and the sleep gives the server threads time to deliver.
        if (!haupt.isIdle) { haupt.runOneTask(); continue }
        ShadowSystemClock.advanceBy(schritt)
        Thread.sleep(ruheMs)
    }
}
