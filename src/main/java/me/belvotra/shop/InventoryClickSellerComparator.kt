package me.belvotra.shop

// Orders offers by their "seller" entry; a missing or non-String seller counts as "".
class InventoryClickSellerComparator : Comparator<Map<String, Any>> {
    /**
     * This compares char codes, so uppercase sellers sort before lowercase ones.
     */
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int = compareValues(a["seller"] as? String ?: "", b["seller"] as? String ?: "")
}
