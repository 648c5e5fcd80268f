/*
 * Scan actions with their string value; only AUSGABE requires a recipient.
 */
package de.velderia.mobilescan.data

enum class ScanAction(val wireValue: String, val requiresPerson: Boolean) {
    AUSGABE("Ausgabe", true),
    RUECKNAHME("Ruecknahme", false),
    INVENTUR("Inventur", false)
}
