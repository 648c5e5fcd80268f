/*
 * The passphrase-protected container of an export file. Layout: the magic "VPB1", the PBKDF2
 * iteration count (4 bytes, big-endian), a 16-byte salt and a 12-byte nonce, then the AES-256-GCM
 * ciphertext with its 16-byte tag. The key is PBKDF2-HMAC-SHA256 of the passphrase and salt; the
 * header is authenticated as AAD, so the desktop client reads the parameters it needs from it.
 */
package de.velderia.mobilescan.crypto

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PortableBackupCrypto {
  private val MAGIC = "VPB1".toByteArray(Charsets.US_ASCII)
  private const val ITERATIONS = 310_000
  private const val SALT_LENGTH = 16
  private const val NONCE_LENGTH = 12
  private const val KEY_BITS = 256
  private const val TAG_BITS = 128

  fun protect(plain: ByteArray, passphrase: CharArray): ByteArray {
    val random = SecureRandom()
    val salt = ByteArray(SALT_LENGTH).also(random::nextBytes)
    val nonce = ByteArray(NONCE_LENGTH).also(random::nextBytes)
    val header = ByteBuffer.allocate(MAGIC.size + 4 + SALT_LENGTH + NONCE_LENGTH)
      .put(MAGIC).putInt(ITERATIONS).put(salt).put(nonce).array()
    val spec = PBEKeySpec(passphrase, salt, ITERATIONS, KEY_BITS)
    val key = try {
      SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    } finally {
      spec.clearPassword()
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
    cipher.updateAAD(header)
    return header + cipher.doFinal(plain)
  }
}
