package com.syretro.mbm

/**
 * Die Wiedergabe-Zustandsmaschine des Players — als reine, testbare Maschine.
 *
 * Sie hält fest, in welchem Zustand die Wiedergabe steht, und lässt nur
 * Übergänge zu, die die Erlaubt-Karte vorsieht. Ein Ring hält [history] — die
 * letzten Stationen.
 */
class PlayerMachine(zuBeginn: PlayerState = PlayerState.IDLE) {

    /** Der Ring der letzten Stationen. */
    private val gegangen = ArrayDeque<PlayerState>()

    /**
     * Changes only through to() and reset(), so every state change passes the allowed map.
     */
    var state: PlayerState = zuBeginn
        private set

    /** Die letzten Stationen, ältester zuerst. */
    val history: List<PlayerState> get() = gegangen.toList()

    /** Der Übergang ist erlaubt (oder war schon so): Zustand wurde gesetzt,
     *  der Ruf greift. false: verboten — der Zustand bleibt, der Ruf verpufft. */
    fun to(next: PlayerState): Boolean {
        // Staying put adds nothing to history and needs no entry in the allowed map.
        if (next == state) return true            // schon dort
        // A refused transition leaves both state and history untouched.
        if (next !in erlaubt(state)) return false // verboten; Zustand unverändert
        state = next
        gegangen.addLast(next)
        // Keeps only the newest 20 entries; the starting state itself is never recorded.
        while (gegangen.size > HISTORIE) gegangen.removeFirst()
        return true
    }

    /** Legt die Maschine zurück auf den Anfang und leert den Ring. */
    fun reset() { state = PlayerState.IDLE; gegangen.clear() }

    companion object {
        /** Welche Übergänge das Vorspielgerät nehmen darf. Retry-Schleife nach
         *  Fehlschlag: FAILED → PREPARING erlaubt. */
        fun erlaubt(von: PlayerState): Set<PlayerState> = when (von) {
            // IDLE cannot jump to PLAYING; every start goes through PREPARING.
            PlayerState.IDLE      -> setOf(PlayerState.PREPARING, PlayerState.FAILED)
            PlayerState.PREPARING -> setOf(PlayerState.BUFFERING, PlayerState.PLAYING,
                PlayerState.IDLE, PlayerState.FAILED)
            PlayerState.BUFFERING -> setOf(PlayerState.PLAYING, PlayerState.PAUSED,
                PlayerState.ENDED, PlayerState.IDLE, PlayerState.FAILED)
            PlayerState.PLAYING   -> setOf(PlayerState.BUFFERING, PlayerState.PAUSED,
                PlayerState.ENDED, PlayerState.IDLE, PlayerState.FAILED)
            PlayerState.PAUSED    -> setOf(PlayerState.PLAYING, PlayerState.BUFFERING,
                PlayerState.ENDED, PlayerState.IDLE, PlayerState.FAILED)
            // A finished stream cannot resume directly; it restarts through PREPARING.
            PlayerState.ENDED     -> setOf(PlayerState.PREPARING, PlayerState.IDLE, PlayerState.FAILED)
            // The only way out of FAILED is a new preparation or back to IDLE.
            PlayerState.FAILED    -> setOf(PlayerState.PREPARING, PlayerState.IDLE)
        }

        /** Größe des Zustandsrings. */
        private const val HISTORIE = 20
    }
}
