/*
 * The fallback AES key of the queue, kept Base64-encoded through an injected read and write pair
 * (QueueCrypto passes its private SharedPreferences). loadOrCreate makes a random 256-bit key once
 * and fails when it cannot be stored, so no key is used that a later start could not read back.
 */
package de.velderia.mobilescan.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

internal class FallbackKeyMaterial(
  private val read: () -> String?,
  private val write: (String) -> Boolean,
) {
  /** The stored key, or null when none is stored; unreadable material throws. */
  fun loadExisting(): SecretKey? {
    val encoded = read() ?: return null
    val bytes = Base64.getDecoder().decode(encoded)
    require(bytes.size == KEY_BYTES) { "Ungültiger Fallback-Schlüssel der Queue." }
    return SecretKeySpec(bytes, "AES")
  }

  fun loadOrCreate(): SecretKey {
    loadExisting()?.let { return it }
    val bytes = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
    check(write(Base64.getEncoder().encodeToString(bytes))) {
      "Fallback-Schlüssel der Queue konnte nicht gespeichert werden."
    }
    return SecretKeySpec(bytes, "AES")
  }

  private companion object {
    const val KEY_BYTES = 32
  }
}
