package com.syretro.mbm

/** Alle Zustände der Wiedergabe-Zustandsmaschine. */
enum class PlayerState {
    /**
     * A new state needs its own branch in PlayerMachine.erlaubt, whose when must cover every
     * state.
     */
    IDLE,       // kein Stream
    PREPARING,  // neue Quelle wird vorbereitet
    BUFFERING,  // Puffer wird gefüllt
    PLAYING,    // Wiedergabe läuft
    PAUSED,     // angehalten
    ENDED,      // Stream endete
    FAILED      // Wiedergabe fehlgeschlagen
}
