/*
 * Maps a player error first to a cause and then to a next step. classify looks at the HTTP status
 * before the error name. decide turns the cause and the attempt number into a Decision, and
 * aufgeben builds the final give-up Decision with its message key. The object holds no state.
 */
package com.syretro.mbm

object FailurePolicy {

    /** Mehr Wiederanläufe einer echten Unterbrechung halten wir nicht vor. */
    const val MAX_ATTEMPTS = 3

    /**
     * Ordnet einen Fehler einer Ursache zu — rein, ohne Android. HTTP‑Status
     * und Fehlername reichen.
     */
    fun classify(errorCodeName: String, httpStatus: Int): FailureKind {
        // The status wins over the name: a 403 whose name contains DECODER is still REFUSED.
        if (httpStatus == 403 || httpStatus == 407
            || httpStatus == 458 || httpStatus == 511) return FailureKind.REFUSED
        if (httpStatus in 500..599) return FailureKind.NETWORK
        if (httpStatus == 404 || httpStatus == 410) return FailureKind.SOURCE
        // Names match by substring after uppercasing, and branch order settles overlaps, so a name
        // with both AUDIO and TIMEOUT gives AUDIO.
        val e = errorCodeName.uppercase()
        return when {
            "DECODER" in e || "DECODING" in e -> FailureKind.DECODER
            "AUDIO" in e -> FailureKind.AUDIO
            "TIMEOUT" in e -> FailureKind.TIMEOUT
            "NETWORK" in e || "IO_" in e -> FailureKind.NETWORK
            "PARSING" in e || "MALFORMED" in e || "UNSPECIFIED_SOURCE" in e -> FailureKind.SOURCE
            else -> FailureKind.UNKNOWN
        }
    }

    /**
     * Entscheidet den nächsten Schritt für eine Ursache und den wievielten
     * Wiederanlauf. Bei einer Quelle, die weg ist, gibt der Player sofort auf.
     */
    fun decide(kind: FailureKind, attempt: Int): Decision {
        // Every kind gives up once attempt reaches 3, before its own rule is consulted.
        if (attempt >= MAX_ATTEMPTS) return aufgeben(kind)
        return when (kind) {
            // Delay grows linearly: attempt 1 waits 1500 ms, attempt 2 waits 3000 ms.
            FailureKind.REFUSED -> Decision(retry = true, delayMs = 1500L * attempt,
                fresh = false, messageKey = "")
            // Delay doubles: attempt 1 waits 1000 ms, attempt 2 waits 2000 ms.
            FailureKind.NETWORK, FailureKind.TIMEOUT -> Decision(retry = true,
                delayMs = 1000L * (1 shl (attempt - 1)), fresh = false, messageKey = "")
            FailureKind.DECODER, FailureKind.AUDIO -> Decision(retry = true,
                delayMs = 300, fresh = true, messageKey = "")
            FailureKind.SOURCE -> aufgeben(kind)
            // UNKNOWN retries only below attempt 2, one step short of MAX_ATTEMPTS.
            FailureKind.UNKNOWN -> if (attempt < 2) Decision(retry = true,
                delayMs = 800, fresh = true, messageKey = "") else aufgeben(kind)
        }
    }

    /**
     * The when is exhaustive, so a new FailureKind must be handled here as well as in decide.
     */
    private fun aufgeben(kind: FailureKind): Decision = Decision(
        retry = false, delayMs = 0, fresh = false,
        messageKey = when (kind) {
            FailureKind.REFUSED -> "player.oneConnection"
            FailureKind.NETWORK, FailureKind.TIMEOUT, FailureKind.UNKNOWN -> "player.nothingArrives"
            FailureKind.DECODER, FailureKind.AUDIO -> "player.keinTon"
            FailureKind.SOURCE -> "player.quelleKaputt"
        }
    )
}
