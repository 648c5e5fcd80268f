/*
 * Keeps export state in a ViewModel so it outlives activity recreation. This state is the export
 * session, a status message with its kind, Wi-Fi transfer fields, a document-launch flag and a
 * listener for the prepared event.
 */
package de.velderia.mobilescan.ui

import androidx.lifecycle.ViewModel
import de.velderia.mobilescan.data.ExportSessionState

/**
 * Persistenter Export-Zustand über Rotation hinweg.
 */
class ExportSessionViewModel : ViewModel() {

    enum class StatusKind { SUCCESS, WARNING, ERROR }

    val session = ExportSessionState()

    var statusMessage: String = ""
    var statusKind: StatusKind? = null

    /**
     * Starts at -1, which is outside the valid port range.
     */
    var wifiPort: Int = -1
    var wifiHost: String = ""
    var wifiCode: String = ""
    var wifiSending: Boolean = false

    var documentLaunchRequested: Boolean = false

    /**
     * Volatile so that a listener set on one thread is seen by another that calls notifyPrepared.
     */
    @Volatile
    var preparedListener: (() -> Unit)? = null

    /** Convenience-Wrapper, um den Listener genau dann zu feuern, wenn er gesetzt ist. */
    fun notifyPrepared() {
        preparedListener?.invoke()
    }

    /** `true`, solange die Export-Session beschäftigt ist oder ein WLAN-Versand läuft. */
    val isBusy: Boolean
        get() = session.isBusy() || wifiSending
}
