package de.velderia.mobilescan.data

import de.velderia.mobilescan.data.ExportSessionState.Destination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportSessionStateTest {
    @Test
    fun oneAttemptAtATimeStaleResultsRejectedAndTheResultHandedOutOnceToItsDestination() {
        val session = ExportSessionState()
        val first = session.begin(Destination.WIFI)!!
        assertNull(session.begin(Destination.FILE))
        session.cancel(first)
        val second = session.begin(Destination.WIFI)!!
        assertFalse(session.complete(first, byteArrayOf(1), emptyList()))
        session.cancel(first)
        assertTrue(session.complete(second, byteArrayOf(2), emptyList()))

        assertNull(session.takePreparedFile())
        assertEquals(Destination.WIFI, session.preparedDestination)
        assertEquals(2, session.takePreparedWifi()!!.bytes.single().toInt())
        assertNull(session.takePreparedWifi())
        assertFalse(session.isBusy())
    }
}
