/*
 * Defines the byte layout of encrypted queue data and runs AES-GCM over it with a key supplied by
 * the caller. A PSQ2 envelope holds 4 magic bytes, a key source id, a key version, a 12-byte IV
 * and the ciphertext with its 16-byte tag, and its 6-byte header is authenticated as AAD. Legacy
 * PSQ1 data holds only the magic, IV and ciphertext, and it is decrypted against a list of
 * candidate keys. The header readers let callers pick a key before decrypting.
 */
package de.velderia.mobilescan.crypto

import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object QueueCryptoEnvelope {
  /**
   * The id is the byte stored at SOURCE_OFFSET, so existing ids must keep their values for stored
   * envelopes to stay readable.
   */
  enum class KeySource(val id: Byte) {
    KEYSTORE(1),
    FALLBACK(2);

    companion object {
      /**
       * An unknown id throws GeneralSecurityException, so a corrupted source byte surfaces as a
       * crypto failure.
       */
      fun fromId(id: Byte): KeySource =
        entries.firstOrNull { it.id == id }
          ?: throw GeneralSecurityException("Unbekannte Schlüsselquelle im Queue-Envelope.")
    }
  }

  private val MAGIC_V1 = "PSQ1".toByteArray(Charsets.US_ASCII)
  private val MAGIC_V2 = "PSQ2".toByteArray(Charsets.US_ASCII)
  private const val TRANSFORMATION = "AES/GCM/NoPadding"
  private const val TAG_BITS = 128
  private const val IV_LENGTH = 12
  /**
   * 4 magic bytes + 12-byte IV + 16-byte tag = 32, the shortest PSQ1 envelope, which holds empty
   * plaintext.
   */
  private const val V1_MIN_LENGTH = 32
  const val SOURCE_OFFSET = 4
  const val VERSION_OFFSET = SOURCE_OFFSET + 1
  private const val HEADER_LENGTH = VERSION_OFFSET + 1
  /**
   * 6 + 12 + 128/8 = 34 bytes: the header, IV and tag around an empty ciphertext.
   */
  private const val V2_MIN_LENGTH = HEADER_LENGTH + IV_LENGTH + TAG_BITS / 8

  fun encrypt(plain: ByteArray, key: SecretKey, source: KeySource, keyVersion: Int): ByteArray {
    // The version must fit one unsigned byte, which keyVersionOf reads back over the same range.
    require(keyVersion in 1..255) { "Ungültige Schlüsselversion." }
    val header = MAGIC_V2 + byteArrayOf(source.id, keyVersion.toByte())
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No IV is passed, so the cipher generates one; decrypt reads exactly 12 IV bytes after the
    // header.
    cipher.init(Cipher.ENCRYPT_MODE, key)
    // Because the header is authenticated, changing its source or version byte makes decryption
    // fail the tag check.
    cipher.updateAAD(header)
    return header + cipher.iv + cipher.doFinal(plain)
  }

  fun decrypt(data: ByteArray, key: SecretKey): ByteArray {
    require(isV2(data)) { "Kein PSQ2-Warteschlangenstand." }
    require(data.size >= V2_MIN_LENGTH) { "Unvollständiger PSQ2-Warteschlangenstand." }
    val header = data.copyOfRange(0, HEADER_LENGTH)
    // sourceOf rejects an unknown source id before any decryption; neither value is used further
    // here.
    sourceOf(data)
    keyVersionOf(data)
    val iv = data.copyOfRange(HEADER_LENGTH, HEADER_LENGTH + IV_LENGTH)
    val encrypted = data.copyOfRange(HEADER_LENGTH + IV_LENGTH, data.size)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
    cipher.updateAAD(header)
    return cipher.doFinal(encrypted)
  }

  /**
   * PSQ1 has no header and no AAD, only the magic, IV and ciphertext.
   */
  fun decryptLegacy(data: ByteArray, candidates: List<SecretKey>): ByteArray {
    require(isV1(data) && data.size >= V1_MIN_LENGTH) { "Kein vollständiger PSQ1-Warteschlangenstand." }
    val iv = data.copyOfRange(MAGIC_V1.size, MAGIC_V1.size + IV_LENGTH)
    val encrypted = data.copyOfRange(MAGIC_V1.size + IV_LENGTH, data.size)
    var lastError: Exception? = null
    // Each candidate gets a fresh cipher. The first key whose tag verifies wins, and a tag
    // mismatch or other security error moves on to the next key.
    for (candidate in candidates) {
      try {
        return Cipher.getInstance(TRANSFORMATION).run {
          init(Cipher.DECRYPT_MODE, candidate, GCMParameterSpec(TAG_BITS, iv))
          doFinal(encrypted)
        }
      } catch (error: AEADBadTagException) {
        lastError = error
      } catch (error: GeneralSecurityException) {
        lastError = error
      }
    }
    // An empty candidate list throws with a null cause.
    throw GeneralSecurityException("PSQ1 konnte mit keinem zulässigen Schlüssel verifiziert werden.", lastError)
  }

  fun sourceOf(data: ByteArray): KeySource {
    require(isV2(data) && data.size >= HEADER_LENGTH) { "Kein PSQ2-Warteschlangenstand." }
    return KeySource.fromId(data[SOURCE_OFFSET])
  }

  fun keyVersionOf(data: ByteArray): Int {
    require(isV2(data) && data.size >= HEADER_LENGTH) { "Kein PSQ2-Warteschlangenstand." }
    // Masking turns the signed byte into 0..255, so a stored byte of -1 reads as 255.
    return data[VERSION_OFFSET].toInt() and 0xFF
  }

  fun isEncrypted(data: ByteArray): Boolean = isV1(data) || isV2(data)
  fun isLegacy(data: ByteArray): Boolean = isV1(data)

  private fun isV1(data: ByteArray): Boolean = data.hasPrefix(MAGIC_V1)
  private fun isV2(data: ByteArray): Boolean = data.hasPrefix(MAGIC_V2)

  /**
   * Arrays shorter than the prefix, including empty ones, never match.
   */
  private fun ByteArray.hasPrefix(prefix: ByteArray): Boolean =
    size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }
}
