/*
 * Splitting on hyphens must give exactly three parts, so the host must be a dotted IPv4 address.
 * Each octet must be at most 255 and the port must be 1 to 65535; anything else gives null.
 */
package de.velderia.mobilescan.data

import kotlin.text.Regex

/** Parses a connection code of the form HOST-PORT-CODE, with a six digit code. */
object ConnectionCode {
    data class Parsed(val host: String, val port: Int, val pairingCode: String)

    fun parse(text: String?): Parsed? {
        val parts = text?.trim()?.split("-") ?: return null
        if (parts.size != 3) return null
        val host = parts[0]
        if (!host.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$""")) ||
            host.split(".").any { (it.toIntOrNull() ?: 256) > 255 }) return null
        val port = parts[1].toIntOrNull() ?: return null
        if (port !in 1..65535) return null
        val code = parts[2]
        if (!code.matches(Regex("""^\d{6}$"""))) return null
        return Parsed(host, port, code)
    }
}
