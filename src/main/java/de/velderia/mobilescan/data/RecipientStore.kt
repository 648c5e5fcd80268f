/*
 * Builds the recipient suggestion store for a context: an EncryptedFileStorage over the app files
 * directory using QueueCrypto's check, encrypt and decrypt, plus a reader and a clearer for
 * plaintext suggestions kept in private shared preferences.
 */
package de.velderia.mobilescan.data

import android.content.Context
import de.velderia.mobilescan.crypto.QueueCrypto

object RecipientStore {
    private const val LEGACY_PREFS = "parksafe-scan"
    private const val LEGACY_KEY = "recent_recipients"

    fun forContext(context: Context): RecipientSuggestions {
        val appContext = context.applicationContext
        val storage = EncryptedFileStorage(
            appContext.filesDir,
            64 * 1024,
            QueueCrypto::isEncrypted,
            { QueueCrypto.encrypt(appContext, it) },
            { QueueCrypto.decrypt(appContext, it) }
        )
        val preferences = appContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        // The clearer uses commit, so it returns whether the removal was written, and load checks
        // that result.
        return RecipientSuggestions(
            storage = storage,
            legacyReader = { preferences.getStringSet(LEGACY_KEY, emptySet()).orEmpty().toSet() },
            legacyClearer = { preferences.edit().remove(LEGACY_KEY).commit() }
        )
    }
}
