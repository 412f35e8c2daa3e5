/*
 * Runs Updater against a local Bediener. A download ends in an install Intent for a content URI,
 * and a file that is too small, an HTTP error or another host each end in a fehler: state. The
 * install permission check is tested as well. The adresse property is set while the fields are
 * initialised, before starte, and ende clears it.
 */
package com.syretro.mbm

import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    // The web app, and with it the updates, come from this machine.
    private val bediener = Bediener().also { System.setProperty("adresse", it.adresse("/")) }
    private val app = starte()
    /**
     * Records the activities the app starts, so the install Intent can be read from it.
     */
    private val installierer = shadowOf(app)

    @After
    fun ende() {
        bediener.stop()
        System.clearProperty("adresse")
    }

    @Test
    fun holtDieFassungUndGibtSieDemInstallierer() {
        val fassung = ByteArray(1_200_000) { it.toByte() }
        bediener.liefere("/mbm.apk", 200, "application/vnd.android.package-archive", fassung)
        val update = shadowOf(app.seite).getJavascriptInterface("MBMUpdate") as Updater
        update.installiere(bediener.adresse("/mbm.apk"))
        // The state reads laedt: right after the call, so the download runs in the background; it
        // becomes bereit once the install activity has started.
        assertTrue(update.stand().startsWith("laedt:"))
        warteBis { installierer.peekNextStartedActivity() != null }
        assertEquals("bereit", update.stand())

        val absicht = installierer.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, absicht.action)
        // The file is offered through a content URI with read permission, and the bytes stored
        // under the cache directory match the download.
        assertEquals("content://com.syretro.mbm.direkt.fassungen/fassung/mbm.apk", absicht.dataString)
        assertEquals("application/vnd.android.package-archive", absicht.type)
        assertTrue(absicht.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(fassung, File(app.cacheDir, "fassung/mbm.apk").readBytes())
    }

    @Test
    fun fehlerUndErlaubnis() {
        bediener.liefere("/klein.apk", 200, "application/vnd.android.package-archive", ByteArray(1000))
        bediener.liefere("/weg.apk", 404, "text/plain", ByteArray(0))
        bediener.liefere("/mbm.apk", 200, "application/vnd.android.package-archive", ByteArray(1_200_000))
        // Another host than the web app's, here the same server under another name, is refused.
        val fremd = bediener.adresse("/mbm.apk").replace("127.0.0.1", "localhost")
        for ((adresse, fehler) in listOf(
            bediener.adresse("/klein.apk") to "fehler:Datei zu klein: 1000 Bytes",
            bediener.adresse("/weg.apk") to "fehler:HTTP 404",
            fremd to "fehler:fremde Adresse",
        )) {
            // A fresh Updater for each case; 1000 bytes counts as too small, while the 1.2 MB file
            // in the first test was accepted.
            val update = Updater(app)
            update.installiere(adresse)
            warteBis { update.stand().startsWith("fehler:") }
            assertEquals(fehler, update.stand())
        }
        // None of the failures started an install.
        assertNull(installierer.nextStartedActivity)

        val update = Updater(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(update.darfInstallieren())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(update.darfInstallieren())
        // Opens the unknown-sources settings for this package even though the permission is
        // already granted.
        update.erlaubnisHolen()
        val einstellung = installierer.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, einstellung.action)
        assertEquals("package:com.syretro.mbm.direkt", einstellung.dataString)
    }
}
