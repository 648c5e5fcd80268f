/*
 * Wraps an injected read and commit pair for the stored key source, and persistFallback turns a
 * failed write into an IllegalStateException.
 */
package de.velderia.mobilescan.crypto

/**
 * Persistence-backed source selection with injected read and commit functions.
 */
class QueueKeySourceChoice(
  private val read: () -> QueueCryptoEnvelope.KeySource?,
  private val commit: (QueueCryptoEnvelope.KeySource) -> Boolean,
) {
  /**
   * Delegates to read on every call and caches nothing.
   */
  fun current(): QueueCryptoEnvelope.KeySource? = read()

  /** Persists FALLBACK as the key source; throws if the write fails. */
  fun persistFallback() {
    check(commit(QueueCryptoEnvelope.KeySource.FALLBACK)) {
      "Fallback-Schlüsselquelle konnte nicht dauerhaft gespeichert werden."
    }
  }
}
