package com.syretro.mbm

import kotlin.math.abs

/**
 * Erkennt einen wirkungslosen Puffer — rein und testbar.
 *
 * Puffert der Player, ohne dass sich der gemeldete Vorrat über das Rauschen
 * hinaus bewegt, zählt das als stiller Tick. Nach [geduld] stillen Ticks in
 * Folge meldet [tick] einen Stillstand.
 */
class StallWatch(
    /** Wie viele stille Ticks in Folge als Stillstand gelten. */
    private val geduld: Int = 15,
    /** Eine so kleine Schwankung zählt noch als Stillstand (die Uhr rauscht). */
    private val rauschen: Long = 50
) {
    private var stille = 0
    private var letzterVorrat = -1L

    /** Wie oft nacheinander zuletzt still — für Diagnosezeilen. */
    val stillSeit: Int get() = stille

    /**
     * Eine Rückmeldung prüfen. [puffert]: puffert der Player gerade.
     * [vorratMs]: der gemeldete Vorrat in Millisekunden. Liefert true, wenn
     * [geduld] stille Ticks in Folge erreicht sind.
     */
    fun tick(puffert: Boolean, vorratMs: Long): Boolean {
        // Remembers the level even when not buffering, so the first buffering tick can already
        // compare.
        if (!puffert) { stille = 0; letzterVorrat = vorratMs; return false }
        val vorher = letzterVorrat
        // Within noise: 1000 then 1040 ms counts as still, 1000 then 1060 does not.
        val stabil = vorher >= 0 && abs(vorratMs - vorher) <= rauschen
        letzterVorrat = vorratMs
        // Any real movement starts the count over.
        if (!stabil) { stille = 0; return false }
        // The count restarts after a report, so an ongoing stall reports again every geduld ticks.
        if (++stille >= geduld) { stille = 0; return true }
        return false
    }

    /** Zählt neu und vergisst den letzten Vorrat. */
    fun reset() { letzterVorrat = -1; stille = 0 }
}
