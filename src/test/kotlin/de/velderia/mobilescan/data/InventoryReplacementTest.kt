package de.velderia.mobilescan.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class InventoryReplacementTest {
    @Test
    fun bothFormatNamesParseAndLookupsResolve() {
        listOf("Velderia-MobileInventory", "ParkSafe-MobileInventory").forEach { format ->
            var persisted: String? = null
            val json = """{"Format":"$format","CreatedAt":"2026-12-01","Artikel":[
                {"Nummer":"PSA-7","Barcode":"4001","Name":"Helm","Statusgruppe":"Einsatzbereit","Ausgegeben":true,"UhfEpc":"3014ABCD"},
                {"Nummer":"PSA-8","Barcode":"4002","Name":"Jacke"}]}"""
            val snapshot = InventoryReplacement.prepare(json) { persisted = it }
            assertEquals(json, persisted)
            assertEquals(2, snapshot.items.size)
            assertEquals("PSA-7", ArticleIdentifier.resolve("EPC: 30-14-ab-cd", snapshot.items).item?.number)
            assertEquals(ArticleIdentifier.Problem.UNKNOWN, ArticleIdentifier.resolve("9999", snapshot.items).problem)
        }
    }

    @Test
    fun badInputIsNeverPersisted() {
        var persisted = false
        assertThrows(IllegalArgumentException::class.java) {
            InventoryReplacement.prepare("""{"Format":"Anderes"}""") { persisted = true }
        }
        assertThrows(Exception::class.java) { InventoryReplacement.prepare("kein json") { persisted = true } }
        assertFalse(persisted)
    }
}
