package de.velderia.mobilescan.data

import de.velderia.mobilescan.crypto.QueueCrypto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QueueStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val entry = ScanEntry(code = "PSA-7", action = ScanAction.AUSGABE, person = "Kim", timestampIso = "2026-12-24T10:00:00Z", photoFileName = "p1.jpg")

    @Before fun start() = ScanQueueRepository.resetForTest()

    @Test
    fun legacyQueueAndPlainPhotosMoveIntoTheEncryptedFormAndStrayPhotosGo() {
        File(app.filesDir, "scan-queue.json").writeText(ScanQueueRepository.toJson(listOf(entry)))
        val photos = File(app.filesDir, "photos").apply { mkdirs() }
        File(photos, "p1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        File(photos, "stray.jpg").writeBytes(byteArrayOf(9))

        ScanQueueRepository.ensureLoaded(app)
        assertEquals(listOf(entry), ScanQueueRepository.all())
        assertFalse(ScanQueueRepository.hadPersistError())
        assertFalse(File(app.filesDir, "scan-queue.json").exists())
        assertTrue(QueueCrypto.isEncrypted(File(app.filesDir, "scan-queue.bin").readBytes()))
        assertTrue(QueueCrypto.isEncrypted(File(photos, "p1.jpg").readBytes()))
        assertFalse(File(photos, "stray.jpg").exists())

        ScanQueueRepository.resetForTest()
        ScanQueueRepository.ensureLoaded(app)
        assertEquals(listOf(entry), ScanQueueRepository.all())
        assertArrayEquals(byteArrayOf(1, 2, 3), PhotoStorage.read(app, "p1.jpg"))
    }

    @Test
    fun anUnreadableEntryBlocksWritesAndHidesThePendingScans() {
        File(app.filesDir, "scan-queue.bin").writeText(
            ScanQueueRepository.toJson(listOf(entry)).replace("\"Ausgabe\"", "\"Verleih\""),
        )
        ScanQueueRepository.ensureLoaded(app)
        assertTrue(ScanQueueRepository.hadLoadError())
        assertEquals(0, ScanQueueRepository.pendingCount())
        assertFalse(ScanQueueRepository.add(app, entry.copy(photoFileName = null)))
    }
}
