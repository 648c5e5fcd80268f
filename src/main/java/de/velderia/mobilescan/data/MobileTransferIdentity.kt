/*
 * Names a transfer so the desktop client can drop a repeat: installationId is a random UUID made
 * once and kept in private preferences, and forSnapshot derives a name-based UUID from it and the
 * exported entries, so the same snapshot always gets the same transfer id.
 */
package de.velderia.mobilescan.data

import android.content.Context
import java.util.UUID

object MobileTransferIdentity {
    private const val PREFS_NAME = "velderia-transfer"
    private const val KEY_INSTALLATION_ID = "installation_id"

    @Synchronized
    fun installationId(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        preferences.getString(KEY_INSTALLATION_ID, null)?.let { return it }
        val created = UUID.randomUUID().toString()
        check(preferences.edit().putString(KEY_INSTALLATION_ID, created).commit()) {
            "Die Installationskennung konnte nicht gespeichert werden."
        }
        return created
    }

    fun forSnapshot(installationId: String, snapshots: List<ScanEntry>): String {
        // The fields the manifest carries, each entry in its order, with NUL as separator.
        val text = buildString {
            append(installationId)
            snapshots.forEach { entry ->
                listOf(entry.id, entry.code, entry.action.wireValue, entry.person, entry.timestampIso, entry.note, entry.photoFileName)
                    .forEach { append('\u0000').append(it.orEmpty()) }
            }
        }
        return UUID.nameUUIDFromBytes(text.toByteArray(Charsets.UTF_8)).toString()
    }
}
