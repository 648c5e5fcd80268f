/*
 * Like CameraScanSession for NFC: resume and pause each start a new generation, and capture runs
 * its block only for a tag read in the current, resumed generation, so a late reader callback from
 * an earlier session does nothing.
 */
package de.velderia.mobilescan.data

class NfcScanSession {
    var generation = 0L
        @Synchronized get
        private set
    private var resumed = false

    @Synchronized fun resume() { generation++; resumed = true }
    @Synchronized fun pause() { generation++; resumed = false }

    @Synchronized
    fun capture(generation: Long, identifier: String, elapsedMillis: Long, block: () -> Unit) {
        if (!resumed || generation != this.generation) return
        block()
    }
}
