package me.belvotra.shop

// Orders offers by their "price" entry; a missing or non-Double price counts as 0.0.
class InventoryClickPriceComparator : Comparator<Map<String, Any>> {
    /**
     * A price stored as an Int or Float also counts as 0.0.
     */
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int = compareValues(a["price"] as? Double ?: 0.0, b["price"] as? Double ?: 0.0)
}
