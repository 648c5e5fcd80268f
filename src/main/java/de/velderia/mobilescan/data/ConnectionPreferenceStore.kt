/*
 * Keeps one host/port connection in a canonical preference file and migrates a value found only in
 * a legacy file. load reads snapshots of both files, classifies each as absent, invalid or valid,
 * and decides what to do. A legacy-only value is copied to the canonical file. A canonical value
 * wins when it is marked resolved or agrees with the legacy file; otherwise the result is a
 * Conflict. save calls load first, so any error state blocks writing, then stores the normalized
 * value. The companion builds the store over two private SharedPreferences files of the
 * application context.
 */
package de.velderia.mobilescan.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Both files are reached only through PreferenceFile, so load and save work with any
 * implementation of snapshot and writeConnection.
 */
internal class ConnectionPreferenceStore(
    private val canonical: PreferenceFile,
    private val legacy: PreferenceFile,
) {
    data class Connection(val host: String, val port: Int)

    enum class ErrorReason { InvalidCanonical, InvalidLegacy, Conflict, WriteFailed }

    sealed interface LoadResult {
        data object Empty : LoadResult
        /**
         * migrated is true only on the load that copied the legacy value into the canonical file.
         */
        data class Ready(val connection: Connection, val migrated: Boolean) : LoadResult
        data class Error(val reason: ErrorReason) : LoadResult
    }

    interface PreferenceFile {
        fun snapshot(): Map<String, Any?>
        /**
         * Returns whether the write succeeded; load and save turn false into WriteFailed.
         */
        fun writeConnection(host: String, port: Int): Boolean
    }

    fun load(): LoadResult {
        val canonicalState = read(canonical.snapshot())
        val legacyState = read(legacy.snapshot())
        return when (canonicalState) {
            // Only the legacy file holds a connection: copy it into the canonical file.
            State.Absent -> when (legacyState) {
                State.Absent -> LoadResult.Empty
                is State.Valid -> if (canonical.writeConnection(legacyState.connection.host, legacyState.connection.port)) {
                    LoadResult.Ready(legacyState.connection, migrated = true)
                } else {
                    // Nothing is returned on a failed write, so the next load tries the migration
                    // again.
                    LoadResult.Error(ErrorReason.WriteFailed)
                }
                State.Invalid -> LoadResult.Error(ErrorReason.InvalidLegacy)
            }
            is State.Valid -> when {
                // Once the flag is set, the legacy contents are ignored, even if they are invalid.
                canonicalState.legacyResolved -> LoadResult.Ready(canonicalState.connection, migrated = false)
                legacyState == State.Absent -> LoadResult.Ready(canonicalState.connection, migrated = false)
                // Both sides are already normalized, so "scanner " with port 8080 and "scanner"
                // with 8080 compare equal and give Ready.
                legacyState is State.Valid && canonicalState.connection == legacyState.connection ->
                    LoadResult.Ready(canonicalState.connection, migrated = false)
                else -> LoadResult.Error(ErrorReason.Conflict)
            }
            State.Invalid -> LoadResult.Error(ErrorReason.InvalidCanonical)
        }
    }

    fun save(host: String, port: Int): LoadResult {
        // Input that fails normalize is reported as InvalidCanonical, and neither file is read.
        val connection = normalize(host, port) ?: return LoadResult.Error(ErrorReason.InvalidCanonical)
        // This load may itself copy the legacy value before the new value overwrites it.
        return when (val current = load()) {
            is LoadResult.Error -> current
            LoadResult.Empty, is LoadResult.Ready -> {
                if (canonical.writeConnection(connection.host, connection.port)) {
                    LoadResult.Ready(connection, migrated = false)
                } else {
                    LoadResult.Error(ErrorReason.WriteFailed)
                }
            }
        }
    }

    private sealed interface State {
        data object Absent : State
        data object Invalid : State
        data class Valid(
            val connection: Connection,
            val legacyResolved: Boolean,
        ) : State
    }

    /**
     * Both keys missing gives Absent; only one key, a wrong type or a value rejected by normalize
     * gives Invalid.
     */
    private fun read(values: Map<String, Any?>): State {
        val hasHost = values.containsKey(KEY_HOST)
        val hasPort = values.containsKey(KEY_PORT)
        if (!hasHost && !hasPort) return State.Absent
        if (!hasHost || !hasPort) return State.Invalid
        val host = values[KEY_HOST] as? String ?: return State.Invalid
        // A port stored as Long or String is not accepted by the Int cast and counts as Invalid.
        val port = (values[KEY_PORT] as? Int) ?: return State.Invalid
        val normalized = normalize(host, port) ?: return State.Invalid
        // The flag counts only when it is the Boolean true; a missing key or any other type means
        // not resolved.
        return State.Valid(normalized, values[KEY_LEGACY_RESOLVED] == true)
    }

    private fun normalize(host: String, port: Int): Connection? {
        val clean = host.trim()
        if (clean.isEmpty() || clean.length > 253 || port !in 1..65_535) return null
        if (clean.any { it.isWhitespace() || it in "/\\:#?[]@" }) return null
        return Connection(clean, port)
    }

    private class AndroidPreferenceFile(private val preferences: SharedPreferences) : PreferenceFile {
        /**
         * toMap copies the entries, so the snapshot does not change with later edits.
         */
        override fun snapshot(): Map<String, Any?> = preferences.all.toMap()

        /**
         * All three values go into one edit, and commit writes them synchronously and reports
         * success.
         */
        override fun writeConnection(host: String, port: Int): Boolean = preferences.edit()
            .putString(KEY_HOST, host)
            .putInt(KEY_PORT, port)
            .putBoolean(KEY_LEGACY_RESOLVED, true)
            .commit()
    }

    companion object {
        const val CANONICAL_PREFS = "velderia-scan"
        const val LEGACY_PREFS = "parksafe-scan"
        const val KEY_HOST = "wifi_host"
        const val KEY_PORT = "wifi_port"
        const val KEY_LEGACY_RESOLVED = "legacy_connection_resolved"

        /**
         * Only the application context is kept, not the passed context.
         */
        fun from(context: Context): ConnectionPreferenceStore {
            val appContext = context.applicationContext
            return ConnectionPreferenceStore(
                canonical = AndroidPreferenceFile(appContext.getSharedPreferences(CANONICAL_PREFS, Context.MODE_PRIVATE)),
                legacy = AndroidPreferenceFile(appContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)),
            )
        }
    }
}
