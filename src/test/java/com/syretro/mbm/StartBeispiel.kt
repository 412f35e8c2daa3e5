/*
 * Prints, without asserting, what a leanback launcher start produces: the loaded address, the
 * class behind each page interface or null, the view tree indented by depth, and the player state.
 * Run it alone with the adresse property pointing at a running page.
 */
package com.syretro.mbm

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Kein Test: startet MainActivity wie der Launcher und zeigt, was die App zeigt.
 * Die Seite ist ein anderes Programm; ihre Adresse gibt die Einstellung -Dadresse=... vor.
 * mvn -q test -Dtest=StartBeispiel -Dadresse=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner::class)
class StartBeispiel {
    @Test
    fun start() {
        val start = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        val app = starte(start)
        val seite = shadowOf(app.seite)
        println("Adresse: ${seite.lastLoadedUrl}")
        for (name in listOf("MBMPlayer", "MBMUpdate")) {
            println("Schnittstelle $name: ${seite.getJavascriptInterface(name)?.javaClass?.simpleName}")
        }
        // Depth first, two spaces per level.
        fun zeige(v: View, tiefe: Int) {
            println("  ".repeat(tiefe) + v.javaClass.simpleName)
            if (v is ViewGroup) for (i in 0 until v.childCount) zeige(v.getChildAt(i), tiefe + 1)
        }
        zeige(app.wurzel, 0)
        println("MBMPlayer.state(): ${app.spieler.state()}")
    }
}
