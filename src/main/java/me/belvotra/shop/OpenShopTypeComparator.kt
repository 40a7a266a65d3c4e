package me.belvotra.shop

// Orders offers by their "type" entry; a missing or non-String type counts as "".
class OpenShopTypeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Map<*, *>)["type"] as? String ?: "", (b as Map<*, *>)["type"] as? String ?: "")
}
