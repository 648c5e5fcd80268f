/*
 * Turns an inventory JSON payload into an InventorySnapshot. prepare runs parse before calling the
 * persist callback, so a payload that fails parsing never reaches persist.
 */
package de.velderia.mobilescan.data

import org.json.JSONException
import org.json.JSONObject

object InventoryReplacement {
    /**
     * Parses the replacement payload without persisting it.
     */
    @Throws(JSONException::class)
    fun parse(json: String): InventorySnapshot {
        val root = JSONObject(json)
        // An unknown or missing Format makes require throw IllegalArgumentException with this
        // message.
        require(root.optString("Format") in setOf(
            "Velderia-MobileInventory", "ParkSafe-MobileInventory",
        )) {
            "Kein Bestandsauszug."
        }
        val parsed = mutableListOf<InventoryRepository.Item>()
        // Without an "Artikel" array the snapshot has no items; an element that is not an object
        // makes getJSONObject throw and aborts the whole parse.
        root.optJSONArray("Artikel")?.let { list ->
            for (index in 0 until list.length()) {
                val node = list.getJSONObject(index)
                // Fields missing from an entry fall back to the opt* defaults (false for the two
                // flags) instead of failing.
                parsed.add(
                    InventoryRepository.Item(
                        number = node.optString("Nummer"),
                        barcode = node.optString("Barcode"),
                        serial = node.optString("Seriennummer"),
                        name = node.optString("Name"),
                        category = node.optString("Kategorie"),
                        statusGroup = node.optString("Statusgruppe"),
                        inspectionState = node.optString("Pruefstatus"),
                        isPpe = node.optBoolean("IstPsa"),
                        isIssued = node.optBoolean("Ausgegeben"),
                        uhfEpc = node.optString("UhfEpc"),
                    ),
                )
            }
        }
        return InventorySnapshot(root.optString("CreatedAt"), parsed.toList())
    }

    /**
     * Parses the payload first, then hands the original JSON to [persist]
     * before returning the snapshot.
     */
    @Throws(JSONException::class)
    fun prepare(
        json: String,
        persist: (String) -> Unit,
    ): InventorySnapshot {
        // persist runs only after parsing succeeded, and an exception from persist propagates
        // before the snapshot is returned.
        val snapshot = parse(json)
        persist(json)
        return snapshot
    }
}
