/*
 * Filters per-frame barcode results so each code is reported once per presentation: a code must
 * appear in 2 consecutive frames, and a repeat of the last accepted code also needs 6 consecutive
 * code-less frames since then plus 800 ms since its acceptance. All state lives in fields updated
 * by accept on each frame; reset clears them.
 */
package de.velderia.mobilescan.data

class ScanDebounce(
    private val sameCodeCooldownMillis: Long = 800L,
    private val requiredAbsenceFrames: Int = 6,
    private val requiredPresenceFrames: Int = 2
) {
    private var lastAcceptedCode: String? = null
    private var lastAcceptedAt: Long = 0L
    private var absenceFrames = 0
    private var absenceConfirmed = false
    private var candidate: String? = null
    private var candidateFrames = 0

    fun discardCandidate() {
        candidate = null
        candidateFrames = 0
        absenceFrames = 0
    }

    fun reset() {
        lastAcceptedCode = null
        lastAcceptedAt = 0L
        absenceFrames = 0
        absenceConfirmed = false
        discardCandidate()
    }

    /** Clears all debounce state. */
    fun release() = reset()

    /**
     * Accept a code once for each physical presentation. The same code is accepted again only
     * after its absence was confirmed and the same-code cooldown has passed.
     */
    fun accept(codesInFrame: List<String>, nowMillis: Long): String? {
        val code = codesInFrame.firstOrNull { it.isNotBlank() }

        if (code == null) {
            candidate = null
            candidateFrames = 0
            // Absence is counted only after a code was accepted; with the default 6, the sixth
            // empty frame in a row confirms it, and any frame with a code restarts the count.
            if (lastAcceptedCode != null && ++absenceFrames >= requiredAbsenceFrames) {
                absenceConfirmed = true
            }
            return null
        }
        absenceFrames = 0
        if (code == candidate) candidateFrames++ else {
            candidate = code
            candidateFrames = 1
        }
        if (candidateFrames < requiredPresenceFrames) return null

        // A different code skips both checks, so alternating between two codes accepts each after
        // two frames.
        if (code == lastAcceptedCode) {
            if (!absenceConfirmed) return null
            if (nowMillis - lastAcceptedAt < sameCodeCooldownMillis) return null
        }

        lastAcceptedCode = code
        lastAcceptedAt = nowMillis
        absenceConfirmed = false
        candidate = null
        candidateFrames = 0
        return code
    }
}
