package com.syretro.mbm

/**
 * Die Ursachen eines Wiedergabe‑Fehlers, nach denen [FailurePolicy] über
 * Wiederanlauf oder Aufgeben entscheidet:
 *  • REFUSED — der Sender weist ab (403/407/458/511)
 *  • NETWORK — Netz oder Server gestört (5xx, Netzwerk‑/IO‑Fehler)
 *  • SOURCE  — die Quelle ist weg oder kaputt (404/410, Parsing)
 *  • DECODER/AUDIO/TIMEOUT/UNKNOWN — nach dem Fehlernamen des Players
 */
enum class FailureKind { REFUSED, NETWORK, SOURCE, DECODER, AUDIO, TIMEOUT, UNKNOWN }
