package com.syretro.mbm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holt eine neue APK und übergibt sie dem Installierer des Geräts.
 */
class Updater(private val activity: Activity) {

    private val TAG = "MBMUpdate"

    /** Arbeitsordner für die Fassung, liegt im Cache */
    private fun ordner(): File = File(activity.cacheDir, "fassung").apply { mkdirs() }

    /** darf diese App Fassungen installieren?
     *  ab Android 8 je Herkunft erlaubt */
    @JavascriptInterface
    fun darfInstallieren(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    @JavascriptInterface
    fun erlaubnisHolen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
            Log.w(TAG, "Einstellung nicht erreichbar: ${e.message}")
        }
    }

    /** Stand des Vorgangs, die Seite fragt ihn ab */
    @Volatile
    private var stand = ""
    @Volatile
    private var laeuft = false

    @JavascriptInterface
    fun stand(): String = stand

    /** holt die Fassung in einem eigenen Thread und übergibt sie dem
     *  Installierer; den Fortschritt liefert stand() */
    @JavascriptInterface
    fun installiere(adresse: String) {
        if (laeuft) return
        laeuft = true
        stand = "laedt:0"
        Thread {
            try {
                val datei = hole(adresse)
                stand = "bereit"
                uebergib(datei)
            } catch (e: Exception) {
                Log.w(TAG, "Fassung holen gescheitert: ${e.message}")
                stand = "fehler:${e.message ?: "unbekannt"}"
            } finally {
                laeuft = false
            }
        }.start()
    }

    private fun hole(adresse: String): File {
        val ziel = File(ordner(), "mbm.apk")
        if (ziel.exists()) ziel.delete()

        // Nur von der Web-App selbst, mit ihrem Schema und Host: nichts Fremdes geht an den Installierer.
        val quelle = URL(adresse)
        val herkunft = URL(MainActivity.adresse())
        if (quelle.protocol != herkunft.protocol || !quelle.host.equals(herkunft.host, ignoreCase = true)) {
            error("fremde Adresse")
        }
        val verbindung = quelle.openConnection() as HttpURLConnection
        verbindung.connectTimeout = 20_000
        verbindung.readTimeout = 60_000
        verbindung.instanceFollowRedirects = true
        try {
            if (verbindung.responseCode !in 200..299) error("HTTP ${verbindung.responseCode}")
            val groesse = verbindung.contentLengthLong
            verbindung.inputStream.use { ein ->
                FileOutputStream(ziel).use { aus ->
                    val puffer = ByteArray(64 * 1024)
                    var gesamt = 0L
                    while (true) {
                        val n = ein.read(puffer)
                        if (n < 0) break
                        aus.write(puffer, 0, n)
                        gesamt += n
                        if (groesse > 0) stand = "laedt:${gesamt * 100 / groesse}"
                    }
                }
            }
        } finally {
            verbindung.disconnect()
        }
        if (ziel.length() < 1_000_000L) error("Datei zu klein: ${ziel.length()} Bytes")
        return ziel
    }

    /** übergibt die Fassung dem Installierer des Geräts.
     *  Der Nutzer bestätigt selbst */
    private fun uebergib(datei: File) {
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fassungen", datei
        )
        val absicht = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.runOnUiThread {
            try {
                activity.startActivity(absicht)
            } catch (e: Exception) {
                Log.w(TAG, "Installierer nicht erreichbar: ${e.message}")
                stand = "fehler:Installierer nicht erreichbar"
            }
        }
    }
}
