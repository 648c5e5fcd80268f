/*
 * Each state change bumps the generation, so earlier tokens stop matching. frameToken gives the
 * generation only while in the foreground with scanning requested, and deliver runs capture under
 * the same lock only for a current token.
 */
package de.velderia.mobilescan.data

/** Tracks whether frames should be decoded and makes stale frame deliveries harmless. */
class CameraScanSession(pairingMode: Boolean, restoredScanning: Boolean? = null) {
    /**
     * Without a restored value, scanning starts off in pairing mode and on otherwise.
     */
    var scanningRequested = restoredScanning ?: !pairingMode
        private set
    private var foreground = false
    private var generation = 0L

    @Synchronized fun setScanning(scanning: Boolean) { generation++; scanningRequested = scanning }
    @Synchronized fun resume() { generation++; foreground = true }
    @Synchronized fun suspend() { generation++; foreground = false }
    @Synchronized fun frameToken(): Long? = generation.takeIf { foreground && scanningRequested }

    @Synchronized
    fun deliver(token: Long, capture: () -> Unit) {
        if (!foreground || !scanningRequested || token != generation) return
        capture()
    }
}
