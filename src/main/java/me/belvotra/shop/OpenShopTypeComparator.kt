package me.belvotra.shop

// Orders offers by their "type" entry; a missing or non-String type counts as "".
class OpenShopTypeComparator : Comparator<Map<String, Any>> {
    /**
     * This compares char codes, so uppercase types sort before lowercase ones.
     */
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int = compareValues(a["type"] as? String ?: "", b["type"] as? String ?: "")
}
