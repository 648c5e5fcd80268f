/*
 * Encrypts and decrypts queue data with an AES-GCM key held either in AndroidKeyStore or, as a
 * fallback, in private SharedPreferences, and leaves the byte layout to QueueCryptoEnvelope. For
 * encryption, encryptionKey keeps a persisted FALLBACK choice; otherwise it loads or generates the
 * keystore key. A keystore key that cannot be made, or that fails with a security exception while
 * encrypting, is replaced by the fallback, and that choice is persisted. Decryption reads the key
 * source from the envelope header and uses only that key, while legacy PSQ1 data tries the
 * keystore key and then the fallback key. Each key selection records its source in activeSource
 * for isFallbackKeyInUse.
 */
package de.velderia.mobilescan.crypto

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import de.velderia.mobilescan.crypto.QueueCryptoEnvelope.KeySource
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object QueueCrypto {
  private const val PREFS_NAME = "parksafe-scan-queue-key"
  private const val PREF_KEY = "fallback-key"
  private const val PREF_SOURCE = "key-source"

  /**
   * Public aliases of the private preference names above, so code outside this object can reach
   * the stored key and source entries.
   */
  const val TEST_PREFS_NAME = PREFS_NAME
  const val TEST_PREF_KEY = PREF_KEY
  const val TEST_PREF_SOURCE = PREF_SOURCE

  private const val KEYSTORE = "AndroidKeyStore"
  private const val KEY_ALIAS = "parksafe-scan-queue"

  /**
   * Written into every new envelope; decrypt rejects non-legacy data carrying any other version,
   * and the envelope limits it to 1..255.
   */
  private const val KEY_VERSION: Int = 1

  /**
   * Source of the key last selected in this process, and null until a selection happens. It is
   * volatile so isFallbackKeyInUse can read it without the object lock that encrypt and decrypt
   * hold.
   */
  @Volatile
  private var activeSource: KeySource? = null

  fun isFallbackKeyInUse(): Boolean = activeSource == KeySource.FALLBACK

  @Synchronized
  fun probeKeySource(context: Context) {
    // Runs key selection only for its side effects: it may generate the keystore key, or persist
    // and create the fallback, and it sets activeSource; any failure is swallowed.
    runCatching { encryptionKey(context) }
  }

  @Synchronized
  fun encrypt(context: Context, plain: ByteArray): ByteArray {
    val selected = encryptionKey(context)
    return try {
      QueueCryptoEnvelope.encrypt(plain, selected.key, selected.source, KEY_VERSION)
    } catch (error: KeyPermanentlyInvalidatedException) {
      // A failure with the fallback key has nothing further to fall back to, so it propagates.
      if (selected.source != KeySource.KEYSTORE) throw error
      deleteInvalidatedAlias()
      val fallback = fallbackSelection(context)
      QueueCryptoEnvelope.encrypt(plain, fallback.key, fallback.source, KEY_VERSION)
    } catch (error: GeneralSecurityException) {
      if (selected.source != KeySource.KEYSTORE) throw error
      // Other keystore errors also switch to the fallback, which is persisted so later calls skip
      // the keystore, but the alias is kept.
      val fallback = fallbackSelection(context)
      QueueCryptoEnvelope.encrypt(plain, fallback.key, fallback.source, KEY_VERSION)
    }
  }

  fun isEncrypted(data: ByteArray): Boolean =
    QueueCryptoEnvelope.isEncrypted(data)

  @Synchronized
  fun decrypt(context: Context, data: ByteArray): ByteArray {
    require(isEncrypted(data)) { "Kein verschlüsselter Warteschlangenstand." }
    if (QueueCryptoEnvelope.isLegacy(data)) return decryptLegacy(context, data)
    // Plain data fails the require above with IllegalArgumentException; a PSQ2 envelope with
    // another key version fails here with IllegalStateException.
    check(QueueCryptoEnvelope.keyVersionOf(data) == KEY_VERSION) {
      "Nicht unterstützte Queue-Schlüsselversion."
    }
    // Only the key named in the header is tried, and a missing key throws instead of trying the
    // other source. activeSource is set before decrypting, so it names the attempted source even
    // if the tag check fails.
    return when (QueueCryptoEnvelope.sourceOf(data)) {
      KeySource.KEYSTORE -> {
        val key = existingKeystoreKey()
          ?: throw GeneralSecurityException("Queue-Schlüssel im AndroidKeyStore fehlt.")
        activeSource = KeySource.KEYSTORE
        try {
          QueueCryptoEnvelope.decrypt(data, key)
        } catch (invalidated: KeyPermanentlyInvalidatedException) {
          // Removing the alias lets a later encrypt generate a new keystore key, but data sealed
          // with the old one stays unreadable, so the error is still rethrown.
          deleteInvalidatedAlias()
          throw invalidated
        }
      }
      KeySource.FALLBACK -> {
        val key = fallbackMaterial(context).loadExisting()
          ?: throw GeneralSecurityException("Fallback-Schlüssel der Queue fehlt.")
        activeSource = KeySource.FALLBACK
        QueueCryptoEnvelope.decrypt(data, key)
      }
    }
  }

  private fun decryptLegacy(context: Context, data: ByteArray): ByteArray {
    // The keystore key is tried before the fallback key; a source with no existing key is skipped,
    // and nothing is created here.
    val candidates = buildList {
      existingKeystoreKey()?.let { add(KeySource.KEYSTORE to it) }
      fallbackMaterial(context).loadExisting()?.let { add(KeySource.FALLBACK to it) }
    }
    var lastError: Throwable? = null
    for ((source, key) in candidates) {
      try {
        val plain = QueueCryptoEnvelope.decryptLegacy(data, listOf(key))
        // A successful AES-GCM tag proves which candidate key encrypted the
        // envelope; a fallback match is persisted as the key source.
        if (source == KeySource.FALLBACK) sourceChoice(context).persistFallback()
        activeSource = source
        return plain
      } catch (invalidated: KeyPermanentlyInvalidatedException) {
        if (source == KeySource.KEYSTORE) deleteInvalidatedAlias()
        lastError = invalidated
      } catch (error: GeneralSecurityException) {
        lastError = error
      }
    }
    // With no candidates, lastError is null and the thrown exception has no cause; short or
    // malformed PSQ1 data raises IllegalArgumentException from the envelope, which this loop does
    // not catch.
    throw GeneralSecurityException(
      "PSQ1 konnte mit keinem vorhandenen zulässigen Schlüssel verifiziert werden.",
      lastError,
    )
  }

  private fun encryptionKey(context: Context): SelectedKey {
    val choice = sourceChoice(context)
    // Only FALLBACK is sticky: an unset, unknown or keystore choice all try the keystore first,
    // and a null result from loadOrCreateKeystoreKey selects the fallback.
    if (choice.current() == KeySource.FALLBACK) return fallbackSelection(context)
    loadOrCreateKeystoreKey()?.let {
      activeSource = KeySource.KEYSTORE
      return SelectedKey(KeySource.KEYSTORE, it)
    }
    return fallbackSelection(context)
  }

  private fun fallbackSelection(context: Context): SelectedKey {
    // Persist the source decision before creating/loading its key material.
    sourceChoice(context).persistFallback()
    return SelectedKey(
      KeySource.FALLBACK,
      fallbackMaterial(context).loadOrCreate(),
    ).also {
      activeSource = KeySource.FALLBACK
    }
  }

  private fun sourceChoice(context: Context): QueueKeySourceChoice {
    val preferences = preferences(context)
    // A missing or unknown stored value reads as null, which encryptionKey treats like keystore;
    // commit() is synchronous, so its Boolean reports whether the write reached storage.
    return QueueKeySourceChoice(
      read = {
        when (preferences.getString(PREF_SOURCE, null)) {
          "keystore" -> KeySource.KEYSTORE
          "fallback" -> KeySource.FALLBACK
          else -> null
        }
      },
      commit = { source ->
        preferences
          .edit()
          .putString(
            PREF_SOURCE,
            if (source == KeySource.FALLBACK) "fallback" else "keystore",
          )
          .commit()
      },
    )
  }

  private fun fallbackMaterial(context: Context): FallbackKeyMaterial {
    val preferences = preferences(context)
    // The encoded fallback key sits in the same preferences file as the source choice and is
    // written with a synchronous commit whose result is passed on.
    return FallbackKeyMaterial(
      { preferences.getString(PREF_KEY, null) },
      { encoded ->
        preferences.edit().putString(PREF_KEY, encoded).commit()
      },
    )
  }

  private fun preferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * A keystore error, a missing alias, or an entry that is not a secret key each yield null.
   */
  private fun existingKeystoreKey(): SecretKey? = try {
    KeyStore.getInstance(KEYSTORE).apply { load(null) }.getEntry(KEY_ALIAS, null)
      .let { entry -> (entry as? KeyStore.SecretKeyEntry)?.secretKey }
  } catch (_: Exception) {
    null
  }

  private fun loadOrCreateKeystoreKey(): SecretKey? {
    existingKeystoreKey()?.let { return it }
    return try {
      // The key is generated inside AndroidKeyStore under KEY_ALIAS for GCM without padding and
      // without user authentication, matching the envelope's AES/GCM/NoPadding; any failure yields
      // null so the caller falls back.
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply {
        init(
          KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
          )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .build(),
        )
      }.generateKey()
    } catch (_: Exception) {
      null
    }
  }

  private fun deleteInvalidatedAlias() {
    // Errors are ignored; a failed delete leaves the alias for existingKeystoreKey to find again.
    runCatching {
      KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(KEY_ALIAS)
    }
  }

  internal fun resetProcessStateForTest() {
    // Clears only the in-memory source; the persisted choice and the key material remain.
    activeSource = null
  }

  private data class SelectedKey(val source: KeySource, val key: SecretKey)
}
