/*
 * Keeps the photos of queue entries encrypted with QueueCrypto in their own folder of the app's
 * private storage, through EncryptedFileStorage. The folder holds photos only, since cleanup
 * deletes every file in it that no entry names.
 */
package de.velderia.mobilescan.data

import android.content.Context
import de.velderia.mobilescan.crypto.QueueCrypto
import java.io.File

object PhotoStorage {
    private const val DIRECTORY = "photos"

    private fun storage(context: Context): EncryptedFileStorage {
        val appContext = context.applicationContext
        return EncryptedFileStorage(
            File(appContext.filesDir, DIRECTORY),
            ExportLimits.MAX_PHOTO_BYTES,
            QueueCrypto::isEncrypted,
            { QueueCrypto.encrypt(appContext, it) },
            { QueueCrypto.decrypt(appContext, it) },
        )
    }

    fun write(context: Context, name: String, bytes: ByteArray) = storage(context).write(name, bytes)

    /** The photo's plain bytes, or null when no such file exists. */
    fun read(context: Context, name: String): ByteArray? = storage(context).read(name)

    fun delete(context: Context, name: String): Boolean = storage(context).delete(name)

    fun cleanup(context: Context, referencedNames: Set<String>) = storage(context).cleanup(referencedNames)
}
