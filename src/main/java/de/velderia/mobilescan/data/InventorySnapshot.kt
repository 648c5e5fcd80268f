package de.velderia.mobilescan.data

/**
 * Inventarstand: Erstellungszeitpunkt und die erfassten Artikel.
 */
data class InventorySnapshot(
    val createdAt: String,
    val items: List<InventoryRepository.Item>,
)
