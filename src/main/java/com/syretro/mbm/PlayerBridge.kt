package com.syretro.mbm

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import java.io.IOException

/**
 * The native movie plane behind the web page. It takes a stream URL and
 * gets pictures on screen for it; the page drives it through the
 * JavaScript interface.
 *
 * Errors are caught as close to their origin as possible and answered
 * with the failure path instead of a process death. The same rule
 * applies in every callback that arrives from the player core.
 */
class PlayerBridge(
    private val activity: Activity,
    private val container: ViewGroup,
) {

    /**
     * The movie plane is in exactly one of these states. The machine
     * is the only writer; the listeners report what the player core
     * observed and then let the machine decide.
     */
    private val machine = PlayerMachine()

    /** The sound side of the running stream. */
    private val ton = TonVersatz(activity)

    /** The player core. Created whenever the first stream is starting. */
    private var player: ExoPlayer? = null

    /** The surface that is currently on screen; null while nothing runs. */
    private var view: PlayerView? = null

    /** The web view the bridge was attached to in the activity. */
    var webView: View? = null

    // ------------------------------------------------------ measurements

    @Volatile
    private var ttff = 0L             // ms from command to first drawn frame
    /**
     * Zero means no start is being timed; onRenderedFirstFrame only measures while this is set.
     */
    private var startZeit = 0L        // elapsedRealtime at the command

    /** Which plane the running stream serves; empty when nothing runs. */
    private var modus = ""            // "live" | "film"

    /**
     * Retries, stall restarts and the once-a-second measurement all run here on the main thread,
     * the same thread the player core is built and driven on.
     */
    private val takt = Handler(Looper.getMainLooper())

    /**
     * The one pending measurement runnable, kept so it can be removed before a new loop starts or
     * when the player is discarded; otherwise two loops would tick at once.
     */
    private var messer: Runnable? = null

    // ---------------------------------------------------------- recovery

    @Volatile
    private var lastError: String? = null

    /**
     * Volatile because the JavaScript interface methods read these fields from the WebView's own
     * thread, not the main thread.
     */
    @Volatile
    private var reallyPlaying = false // the player CORE says it flows

    @Volatile
    private var lastStatus = 0        // HTTP code of the last failure

    /**
     * Shared by error retries and stall restarts. Reset by a new play, by a drawn frame and by
     * release; a retry keeps counting.
     */
    private var versuch = 0           // attempts of the current anchor

    @Volatile
    private var tracksSeen = ""       // what the stream brings along, for diagnosis

    @Volatile
    private var formatGemeldet = false // one notice per anchor is enough

    /**
     * The address that has to start. Remembered not across calls but
     * across failures, so a retry can run even when nothing new came in.
     */
    private var laufendeAdresse = ""

    /** The screen stays awake exactly while a film runs. */
    @Volatile
    private var bildschirmWach = false

    private val wache = StallWatch()

    /** One shared estimate; the player feeds it from the transfers itself. */
    private val bandbreite by lazy { DefaultBandwidthMeter.getSingletonInstance(activity) }

    /** Which surface is displayed: the video itself or just the cover. */
    @Volatile
    private var fullscreen = false // fullscreen = video, idle = cover

    // ------------------------------------------------------------ player

    private val zuhoerer = object : Player.Listener {

        override fun onPlaybackStateChanged(state: Int) = sicher("onPlaybackStateChanged") {
            when (state) {
                Player.STATE_BUFFERING -> nach(PlayerState.BUFFERING)
                Player.STATE_READY ->
                    nach(if (player?.playWhenReady == true) PlayerState.PLAYING else PlayerState.PAUSED)
                Player.STATE_ENDED -> {
                    nach(PlayerState.ENDED)
                    // Only a film end is reported to the page.
                    if (modus == "film") sageDerSeiteFilmEnde()
                }
                else -> Unit
            }
        }

        // Classifies the failure and either retries or gives up.
        override fun onPlayerError(error: PlaybackException) = sicher("onPlayerError") {
            lastError = error.errorCodeName
            lastStatus = statusOf(error)
            nach(PlayerState.FAILED)
            reallyPlaying = false
            val art = FailurePolicy.classify(error.errorCodeName, lastStatus)
            // Counted before deciding, so the first failure is decided with attempt 1.
            versuch += 1
            val schritt = FailurePolicy.decide(art, versuch)
            Log.w(TAG, "Fehler: ${error.errorCodeName} status=$lastStatus art=$art versuch=$versuch weiter=${schritt.retry}", error)
            if (schritt.retry && laufendeAdresse.isNotEmpty()) {
                // vonVorn = false keeps the attempt count and ttff, so repeated retries keep
                // climbing towards the give-up decision.
                takt.postDelayed({ sicher("wiederanlauf") {
                    // A fresh step rebuilds the player core.
                    starte(laufendeAdresse, frisch = schritt.fresh, vonVorn = false)
                }}, schritt.delayMs)
            } else {
                // Give up: clean up and tell the page.
                sicherAufUi("aufgeben") {
                    // Discard first, then IDLE: the machine passes FAILED -> IDLE just as on the
                    // stall path.
                    verwerfe()
                    nach(PlayerState.IDLE)
                    sageDerSeite(schritt.messageKey)
                }
            }
        }

        // ONLY where the frame is really drawn the start time counts.
        override fun onRenderedFirstFrame() = sicher("onRenderedFirstFrame") {
            // Only the first frame of a start counts; a retry restarts startZeit but leaves a
            // measured ttff as it is.
            if (startZeit > 0L && ttff == 0L) {
                ttff = SystemClock.elapsedRealtime() - startZeit
                Log.i(TAG, "Erstes Bild nach $ttff ms")
            }
            // A drawn frame resets the attempt counter.
            versuch = 0
        }

        // A false value changes no state here; pauses and buffering come through
        // onPlaybackStateChanged.
        override fun onIsPlayingChanged(isPlaying: Boolean) = sicher("onIsPlayingChanged") {
            reallyPlaying = isPlaying
            if (isPlaying) {
                nach(PlayerState.PLAYING)
                // The player core rolls now; tell the page.
                (webView as? WebView)?.evaluateJavascript(
                    "window.MBMPlayerStarted && MBMPlayerStarted()",
                    null,
                )
            }
        }

        // WHAT the stream brings along: the diagnosis for a silent picture.
        override fun onTracksChanged(tracks: Tracks) = sicher("onTracksChanged") {
            val notiz = tracks.groups.flatMap { gruppe ->
                (0 until gruppe.length).map { nr ->
                    val fmt = gruppe.getTrackFormat(nr)
                    "${gruppe.type}:${fmt.sampleMimeType} ch=${fmt.channelCount} " +
                        "hz=${fmt.sampleRate} sprache=${fmt.language} " +
                        "unterstuetzt=${gruppe.isTrackSupported(nr)} gewaehlt=${gruppe.isTrackSelected(nr)}"
                }
            }
            tracksSeen = notiz.joinToString(" | ")
            Log.i(TAG, "Spuren: $tracksSeen")
            // A stream without sound has no audio group at all.
            if (tracks.groups.none { it.type == C.TRACK_TYPE_AUDIO }) {
                Log.w(TAG, "Der Strom bringt keine Tonspur mit.")
            }
            // A selected video track the device cannot decode: say it,
            // instead of letting the failure run down the silent chain.
            val bildOhneAntrieb = tracks.groups.any { g ->
                g.type == C.TRACK_TYPE_VIDEO &&
                    (0 until g.length).any { g.isTrackSelected(it) && !g.isTrackSupported(it) }
            }
            // formatGemeldet is cleared in starte, so the page hears this at most once per start
            // or retry.
            if (bildOhneAntrieb && !formatGemeldet) {
                formatGemeldet = true
                Log.w(TAG, "Bildspur ausgewaehlt, aber nicht dekodierbar: $tracksSeen")
                sageDerSeite("player.formatNichtLesbar")
            }
        }
    }

    /** Lightweight live status for the debug line in the web app. */
    @Volatile
    private var messwerte = ""

    // --------------------------------------------------- the JS surface

    /** No failure may take the process with it. */
    private fun sicher(was: String, block: () -> Unit) {
        // Catches Throwable, Errors included, and does not rethrow: the cause survives only in
        // lastError and the log.
        try {
            block()
        } catch (t: Throwable) {
            lastError = "$was: ${t.javaClass.simpleName}: ${t.message}"
            Log.e(TAG, "Fehler in $was", t)
        }
    }

    /** Reference width the cover layout is scaled against. */
    private val SICHTBREITE = 1280f

    /** Shows the sound window while a fullscreen stream runs. */
    fun tonFenster() = if (isPlaying && fullscreen) { ton.zeigeFenster(); true } else false

    val hatFlaeche get() = view != null


    /** True while a stream is anywhere between preparing and ended. */
    val isPlaying get() = machine.state != PlayerState.IDLE && machine.state != PlayerState.FAILED

    /** A live stream running in fullscreen. */
    val isLive get() = isPlaying && fullscreen && modus == "live"

    /**
     * Called on the WebView's thread; the work hops to the UI thread. vonVorn = true resets
     * attempts and ttff.
     */
    @JavascriptInterface
    fun play(url: String) {
        sicherAufUi("play") {
            try {
                starte(url, frisch = false, vonVorn = true)
            } catch (t: Throwable) {
                // Keep the cause in the state and in the log - otherwise
                // a silent black box remains.
                Log.e(TAG, "Aufsetzen gescheitert", t)
                lastError = t.javaClass.simpleName
                nach(PlayerState.FAILED)
                verwerfe()
                nach(PlayerState.IDLE)
                sageDerSeite("player.nothingArrives")
            }
        }
    }

    /**
     * Empty when the activity is not a MainActivity.
     */
    @JavascriptInterface
    @Throws(IOException::class)
    fun lastCrash(): String =
        (activity as? MainActivity)?.letzterAbsturz() ?: ""

    @JavascriptInterface
    fun clearCrash() {
        (activity as? MainActivity)?.absturzVergessen()
    }

    // ---------------------------------------------------------- stop/start

    @JavascriptInterface
    fun stop() {
        sicherAufUi("stop") { release() }
    }

    /**
     * The anchor and the per-start diagnosis are reset before any rebuild, so a retry always has
     * an address to return to.
     */
    private fun starte(url: String, frisch: Boolean, vonVorn: Boolean) {
        if (vonVorn) {
            // A new start resets the counters.
            versuch = 0
            ttff = 0L
        }
        laufendeAdresse = url
        ton.fuer(url)
        lastError = null
        lastStatus = 0
        reallyPlaying = false
        formatGemeldet = false
        tracksSeen = ""
        val neuerModus = modusVon(url)
        // The buffer figures depend on the mode, so a mode change forces a new player core;
        // otherwise the core is reused.
        if (frisch || player == null || modus != neuerModus) {
            baueNeu(neuerModus)
        }
        val p = player ?: return
        zeigeFlaeche()
        // Taken before prepare, so ttff includes preparation and the first download.
        startZeit = SystemClock.elapsedRealtime()
        wache.reset()
        nach(PlayerState.PREPARING)
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
        starteMessung()
    }

    /** A handful of parameters decides whether the living side flows. */
    private fun baueNeu(neuerModus: String) {
        // The old core and surface go first; this also clears modus.
        verwerfe()
        val faehigkeiten = ton.fabrik(activity).setEnableDecoderFallback(true)
        // Buffer figures as min, max, needed to start, needed after a rebuffer: live 20 s / 60 s /
        // 1.2 s / 5 s, film 60 s / 60 s / 2.5 s / 5 s. With the byte target unset and time
        // prioritised, only durations limit the buffer.
        val live = neuerModus == "live"
        // Live: a shorter cushion and a quicker start.
        val puffer = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (live) 20_000 else 60_000,
                60_000,
                if (live) 1_200 else 2_500,
                5_000,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .build()

        // The core takes audio focus itself and pauses when the audio output becomes noisy, e.g.
        // headphones unplugged.
        val p = ExoPlayer.Builder(activity, faehigkeiten)
            .setBandwidthMeter(bandbreite)
            .setLoadControl(puffer)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(30_000L)
            .setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Controller and focus follow the current fullscreen flag; setFullscreen applies the same
        // settings and must stay in step with this block.
        val v = PlayerView(activity).apply {
            player = p
            setBackgroundColor(Color.BLACK)
            setUseController(fullscreen)        // only in the full-screen video
            setShowSubtitleButton(true)  // subtitle picker
            setShowNextButton(false)
            setShowPreviousButton(false)
            setControllerShowTimeoutMs(1000)
            // Focus stays with the web page underneath until fullscreen.
            isFocusable = fullscreen
            isFocusableInTouchMode = fullscreen
            descendantFocusability = if (fullscreen)
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            else
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        p.addListener(zuhoerer)
        // Once the controller hides, the surface takes the focus back.
        v.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { sichtbar ->
            if (sichtbar != View.VISIBLE) {
                // Keeps the surface focused so the next key still reaches it after the controller
                // hid itself.
                v.requestFocus()
            }
        })

        // Assigned only once both objects exist; if a builder throws, the fields stay null from
        // verwerfe and play runs its failure path.
        player = p
        view = v
        modus = neuerModus
    }

    private fun zeigeFlaeche() {
        val v = view ?: return
        // Retries reuse the attached surface, so it is added only when it has no parent yet.
        if (v.parent == null) container.addView(v, boundsFor(fullscreen))
        // With the video on screen it takes the input; otherwise the web
        // page keeps it.
        if (fullscreen) v.requestFocus() else webView?.requestFocus()
    }

    // --------------------------------------------------------------- feedback

    /** Tells the page that the film ended. */
    private fun sageDerSeiteFilmEnde() {
        (webView as? WebView)?.evaluateJavascript(
            "window.MBMFilmZuEnde && MBMFilmZuEnde()", null
        )
    }

    /** Tells the page about a failure; the key names the message. */
    private fun sageDerSeite(schluessel: String) {
        // Example: "player.nothingArrives" gives MBMPlayerFailed('player.nothingArrives'); an
        // empty key calls it with no argument.
        val js = "window.MBMPlayerFailed && MBMPlayerFailed(" +
            (if (schluessel.isEmpty()) "" else "'$schluessel'") + ")"
        (webView as? WebView)?.evaluateJavascript(js, null)
    }

    // ----------------------------------------------------- diagnosis + watchdog

    /**
     * Every second records the live status and asks the stall watch
     * whether the stream is stuck; if so, the start runs again.
     */
    private fun starteMessung() {
        // A restart replaces the running loop instead of adding a second one.
        messer?.let(takt::removeCallbacks)
        val lauf = object : Runnable {
            override fun run() = sicher("takt") {
                // Once the core is gone the loop ends by not posting itself again.
                val p = player ?: return@sicher
                // Buffered lead in ms, never negative. Example: 12 500 buffered at 10 000 played
                // gives 2500.
                val buffer = (p.bufferedPosition - p.currentPosition).coerceAtLeast(0L)
                // Bits per second to kbit: 4 500 000 becomes 4500.
                val bps = bandbreite.bitrateEstimate / 1000
                messwerte = "zustand=${p.playbackState} vorrat=${buffer}ms " +
                    "netz=${bps}kbit lage=${machine.state} ttff=${ttff}ms"
                val eingefroren = wache.tick(p.playbackState == Player.STATE_BUFFERING, buffer)
                // No repost here: starte starts a fresh loop, and the give-up path ends it.
                if (eingefroren) {
                    neuerAnlaufWegenStillstand()
                    return@sicher
                }
                takt.postDelayed(this, 1000L)
            }
        }
        messer = lauf
        takt.post(lauf)
    }

    /**
     * Nothing arrives. The start runs again a limited number of times,
     * then the honest failure path follows: a stream that is really gone
     * must not run forever in the buffer.
     */
    private fun neuerAnlaufWegenStillstand() {
        Log.w(TAG, "Stillstand: nichts kommt an, Versuch ${versuch + 1}")
        versuch += 1
        // Starting from 0, the first two stalls restart and the third gives up; error retries
        // raise the same counter.
        if (versuch < FailurePolicy.MAX_ATTEMPTS && laufendeAdresse.isNotEmpty()) {
            starte(laufendeAdresse, frisch = false, vonVorn = false)
        } else {
            nach(PlayerState.FAILED)
            verwerfe()
            nach(PlayerState.IDLE)
            sageDerSeite("player.nothingArrives")
        }
    }

    // ---------------------------------------------------------------- helpers

    /** One door for every lifecycle change. NEVER bypass the machine. */
    private fun nach(next: PlayerState): Boolean =
        machine.to(next).also { wachHalten(isPlaying) }

    /** Keeps the screen on exactly while a stream runs. */
    private fun wachHalten(an: Boolean) {
        // Only a real change posts to the UI thread; the flag is set before the post.
        if (an == bildschirmWach) return
        bildschirmWach = an
        sicherAufUi("wachHalten") {
            if (an) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /** The UI part goes to the main thread; this call may come from anywhere. */
    private fun sicherAufUi(was: String, block: () -> Unit) =
        activity.runOnUiThread { sicher(was, block) }

    /** A key in fullscreen first brings up the hidden controller. */
    fun handleKey(): Boolean {
        // False lets the key take its normal path; true consumes only the key that revealed the
        // controller.
        val v = view ?: return false
        if (!fullscreen) return false
        if (v.isControllerFullyVisible) return false
        v.showController()
        v.requestFocus()
        return true
    }

    /** Size is switched between cover and full screen, playback keeps running. */
    @JavascriptInterface
    fun setFullscreen(on: Boolean) {
        sicherAufUi("setFullscreen") {
            // Stored even without a surface, so the next baueNeu and zeigeFlaeche use it.
            fullscreen = on
            val v = view ?: return@sicherAufUi
            v.layoutParams = boundsFor(on)
            v.useController = on
            v.isFocusable = on
            v.isFocusableInTouchMode = on
            v.descendantFocusability = if (on)
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            else
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // Switching does not rebuild the player core.
            v.requestLayout()
            if (on) v.requestFocus() else webView?.requestFocus()
        }
    }

    private fun boundsFor(full: Boolean): FrameLayout.LayoutParams {
        if (full) return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        // Cover: a small 16:9 card at the bottom left, scaled to the
        // screen width.
        return if (container.width > container.height) {
            // Landscape example: width 1920 gives m = 1.5, a 294 x 165 card, left margin 162,
            // bottom margin 120.
            val m = container.width / SICHTBREITE
            val breite = (196f * m).toInt()
            FrameLayout.LayoutParams(breite, breite * 9 / 16).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                leftMargin = (108f * m).toInt()
                bottomMargin = (80f * m).toInt()
            }
        } else {
            // Portrait: a share of the width, at least 300 px.
            val breite = (container.width * 0.386f).toInt().coerceAtLeast(300)
            FrameLayout.LayoutParams(breite, breite * 9 / 16).apply {
                gravity = Gravity.BOTTOM or Gravity.START
            }
        }
    }

    // ----------------------------------------------------------- diagnostics

    @JavascriptInterface
    fun stats(): String = messwerte

    /** Measured from the command to the first drawn frame. */
    @JavascriptInterface
    fun firstFrameMs(): Long = ttff

    @JavascriptInterface
    fun state(): String = machine.state.name

    @JavascriptInterface
    fun lastError(): String = lastError ?: ""

    @JavascriptInterface
    fun tracks(): String = tracksSeen

    /** HTTP code of the last failure; 0 = no HTTP answer. */
    @JavascriptInterface
    fun lastStatus(): Int = lastStatus

    /** The player says it plays, not only wants to. */
    @JavascriptInterface
    fun isPlayingNow(): Boolean = reallyPlaying

    /** The HTTP code sits as the cause deep in the failure chain. */
    private fun statusOf(error: PlaybackException): Int {
        // Walks the whole cause chain; 0 when no HTTP response code is found anywhere.
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
            cause = cause.cause
        }
        return 0
    }

    /** Always leave from here; no path may leave objects behind. */
    private fun release() {
        // With the anchor cleared, a later stall gives up instead of restarting.
        laufendeAdresse = ""  // finished: no anchor is replayed
        versuch = 0
        lastStatus = 0
        lastError = null
        // A retry still waiting on its delay goes too, or it would rebuild what stop released.
        takt.removeCallbacksAndMessages(null)
        verwerfe()
        // reset bypasses nach, so the wake flag is dropped explicitly.
        machine.reset()
        wachHalten(false)
    }

    /**
     * Keeps the anchor and the attempt count: retries and stall restarts rely on both surviving
     * this.
     */
    private fun verwerfe() {
        messer?.let(takt::removeCallbacks)
        messer = null
        messwerte = ""
        reallyPlaying = false
        tracksSeen = ""
        // The surface lets go of the core before the core is released.
        view?.let { it.player = null; container.removeView(it) }
        view = null
        // The listener goes first so release does not call back into the bridge.
        player?.let { it.removeListener(zuhoerer); it.release() }
        player = null
        // An empty mode forces the next starte to rebuild.
        modus = ""
        // Without focus the keys land nowhere before the next play.
        webView?.requestFocus()
    }

    /** Tells the page that the native player is present. */
    @JavascriptInterface
    fun isNative(): Boolean = true

    private companion object {
        const val TAG = "MBMPlayer"

        /** The form of the STREAM is decided here in one place. */
        fun modusVon(url: String) =
            if (url.contains("/live/") || url.endsWith(".ts")) "live" else "film"
    }
}
