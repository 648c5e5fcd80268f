/*
 * Tracks a single export attempt through the phases IDLE, BUILDING and PREPARED, and then back to
 * IDLE. begin hands out an increasing operation id. complete attaches the built bytes only while
 * that id is still the current one. takePreparedFile or takePreparedWifi then hands the result out
 * once, to the matching destination, and resets the state. Every public member is synchronized on
 * the instance, so phase, destination and prepared change together.
 */
package de.velderia.mobilescan.data

/**
 * Thread-safe lifecycle for the current export attempt. It knows nothing
 * about Android, files or Wi-Fi. The prepared bytes are only held in process
 * memory until the requested destination takes them; this class never
 * persists them.
 */
class ExportSessionState private constructor(
    private var nextOperationId: Long,
    private var phase: Phase,
    private var destination: Destination?,
    private var prepared: Prepared?,
    val wasInterrupted: Boolean,
) {
    /**
     * A fresh instance starts idle, numbers operations from 1 and reports no interruption.
     */
    constructor() : this(
        nextOperationId = 1L,
        phase = Phase.IDLE,
        destination = null,
        prepared = null,
        wasInterrupted = false,
    )

    enum class Destination { FILE, WIFI }

    data class Prepared(
        val bytes: ByteArray,
        val snapshots: List<ScanEntry>,
        val destination: Destination,
    )

    private enum class Phase { IDLE, BUILDING, PREPARED }

    @Synchronized
    fun isBusy(): Boolean = phase != Phase.IDLE

    /**
     * The id is derived, not stored: after begin returns 1, nextOperationId is 2, so this getter
     * yields 1 until reset returns the phase to IDLE.
     */
    val operationId: Long?
        @Synchronized get() =
            if (phase == Phase.IDLE) null else nextOperationId - 1L

    val preparedDestination: Destination?
        @Synchronized get() =
            prepared?.takeIf { phase == Phase.PREPARED }?.destination

    @Synchronized
    fun begin(target: Destination): Long? {
        // Only one attempt may run at a time; a second begin while building or prepared returns
        // null and changes nothing.
        if (phase != Phase.IDLE) return null
        val operation = nextOperationId++
        phase = Phase.BUILDING
        destination = target
        prepared = null
        return operation
    }

    @Synchronized
    fun complete(
        operationId: Long,
        bytes: ByteArray,
        snapshots: List<ScanEntry>,
    ): Boolean {
        // A stale result is rejected: if operation 1 is cancelled and begin then returns 2, a late
        // complete(1, ...) returns false.
        if (phase != Phase.BUILDING || this.operationId != operationId) return false
        val target = destination ?: return false
        // The snapshot list is copied with toList, but the byte array is kept by reference.
        prepared = Prepared(bytes, snapshots.toList(), target)
        phase = Phase.PREPARED
        return true
    }

    @Synchronized
    fun takePreparedFile(): Prepared? =
        prepared?.takeIf {
            // A result prepared for WIFI is left in place here. A successful take resets the
            // state, so a second call returns null.
            phase == Phase.PREPARED && it.destination == Destination.FILE
        }?.also {
            reset()
        }

    @Synchronized
    fun takePreparedWifi(): Prepared? =
        prepared?.takeIf {
            phase == Phase.PREPARED && it.destination == Destination.WIFI
        }?.also {
            reset()
        }

    @Synchronized
    fun cancel(operationId: Long) {
        // A cancel carrying an older id is ignored, so it cannot abort a newer attempt.
        if (this.operationId == operationId) reset()
    }

    @Synchronized
    fun cancelCurrent() {
        reset()
    }

    /**
     * nextOperationId is left untouched, so ids keep rising within one instance.
     */
    private fun reset() {
        phase = Phase.IDLE
        destination = null
        prepared = null
    }

    companion object {
        /**
         * Creates a fresh idle state after a process death, remembering
         * whether an export was running at that time.
         */
        fun afterProcessRestart(wasBusy: Boolean): ExportSessionState =
            ExportSessionState(
                nextOperationId = 1L,
                phase = Phase.IDLE,
                destination = null,
                prepared = null,
                wasInterrupted = wasBusy,
            )
    }
}
