package com.syretro.mbm

import java.io.File
import java.security.MessageDigest

/**
 * Logo-Cache — ein Speicher auf der Platte mit Größendeckel und
 * LRU-Verdrängung.
 */
class LogoCache(
    private val ordner: File,
    private val grenzeBytes: Long = STANDARD_GRENZE
) {
    init {
        if (!ordner.exists()) ordner.mkdirs()
    }

    /** Der Pfad einer gecachten Datei — benannt nach einem Schlüssel der Adresse,
     *  ohne dass die Adresse selbst auf dem Speicher landet. */
    fun dateiFuer(adresse: String): File = File(ordner, schluessel(adresse))

    /** Die Datei, in der der Typ des gecachten Logos vermerkt wird. */
    fun typDateiFuer(adresse: String): File = File(ordner, schluessel(adresse) + ".typ")

    /** Berührt eine benutzte Datei, damit das LRU-Verdrängen die selten
     *  gebrauchten zuerst trifft. */
    fun benutzt(datei: File) {
        if (datei.exists()) datei.setLastModified(System.currentTimeMillis())
    }

    /** Belegter Speicher in Bytes — alle Dateien im Ordner. */
    fun groesse(): Long = ordner.listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * Hält den Deckel: hat der Speicher die Grenze überschritten, werden die
     * am längsten nicht benutzten Logos verdrängt (die ältesten zuerst) bis mit
     * Puffer darunter. Liefert, wie viele Logos gingen.
     */
    fun platzSchaffen(): Int {
        // A missing or unreadable folder makes listFiles return null; then nothing is evicted.
        val alle = ordner.listFiles() ?: return 0
        var belegt = alle.sumOf { it.length() }
        // The total includes the .typ markers, so they count against the limit too.
        if (belegt <= grenzeBytes) return 0
        // Puffer, damit nicht bei jedem einzelnen neuen Logo sofort verdrängt wird.
        val ziel = (grenzeBytes * 0.8).toLong()
        var verdraengt = 0
        // Typ-Merker werden mit ihrem Logo gelöscht.
        val logos = alle.filter { !it.name.endsWith(".typ") }.sortedBy { it.lastModified() }
        for (logo in logos) {
            if (belegt <= ziel) break
            val merker = File(ordner, logo.name + ".typ")
            belegt -= logo.length()
            // The marker was part of belegt, so its size comes off with its logo.
            if (merker.exists()) { belegt -= merker.length(); merker.delete() }
            if (logo.delete()) verdraengt++
        }
        return verdraengt
    }

    companion object {
        /**
         * 24 * 1024 * 1024 = 25,165,824 bytes.
         */
        const val STANDARD_GRENZE: Long = 24L * 1024 * 1024   // 24 MB

        /** Ein kurzer Schlüssel aus der Adresse (MD5 als Hex), damit kein langer
         *  Link als Dateiname liegt. */
        fun schluessel(adresse: String): String {
            val md = MessageDigest.getInstance("MD5")
            val roh = md.digest(adresse.toByteArray(Charsets.UTF_8))
            // 16 digest bytes give 32 lowercase hex characters; the same address always yields the
            // same name.
            return roh.joinToString("") { "%02x".format(it) }
        }
    }
}
