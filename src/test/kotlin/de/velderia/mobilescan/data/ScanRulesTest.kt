package de.velderia.mobilescan.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScanRulesTest {
    private fun entry(action: ScanAction, person: String? = null) =
        ScanEntry(code = "A-1", action = action, person = person, timestampIso = "2026-01-01T00:00:00Z")

    @Test
    fun appendRulesReportFullQueueBeforeMissingRecipient() {
        val full = List(500) { entry(ScanAction.INVENTUR) }
        assertEquals(ScanEntryRules.Problem.QUEUE_FULL, ScanEntryRules.validateAppend(full, entry(ScanAction.AUSGABE)))
        assertEquals(ScanEntryRules.Problem.MISSING_RECIPIENT, ScanEntryRules.validateAppend(emptyList(), entry(ScanAction.AUSGABE, " ")))
        assertNull(ScanEntryRules.validateAppend(emptyList(), entry(ScanAction.AUSGABE, "Kim")))
        assertNull(ScanEntryRules.validateAppend(emptyList(), entry(ScanAction.RUECKNAHME)))
    }

    @Test
    fun connectionCodeParsesOnlyIpv4PortAndSixDigits() {
        assertEquals(ConnectionCode.Parsed("127.0.0.1", 8642, "123456"), ConnectionCode.parse(" 127.0.0.1-8642-123456 "))
        listOf("127.0.0.256-8642-123456", "127.0.0.1-0-123456", "127.0.0.1-8642-12345", "host-8642-123456", "127.0.0.1-8642", null)
            .forEach { assertNull(it, ConnectionCode.parse(it)) }
    }

    @Test
    fun debounceWantsTwoFramesAndAbsenceBeforeRepeat() {
        val debounce = ScanDebounce()
        assertNull(debounce.accept(listOf("X"), 0))
        assertEquals("X", debounce.accept(listOf("X"), 10))
        // Held in view: never again without a confirmed absence.
        assertNull(debounce.accept(listOf("X"), 2000))
        assertNull(debounce.accept(listOf("X"), 2010))
        repeat(6) { debounce.accept(emptyList(), 2020L + it) }
        assertNull(debounce.accept(listOf("X"), 3000))
        assertEquals("X", debounce.accept(listOf("X"), 3010))
        // Absence confirmed, but within the cooldown of the last acceptance.
        repeat(6) { debounce.accept(emptyList(), 3020L + it) }
        debounce.accept(listOf("X"), 3100)
        assertNull(debounce.accept(listOf("X"), 3200))
    }
}
