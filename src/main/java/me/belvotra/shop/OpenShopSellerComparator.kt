package me.belvotra.shop

// Orders offers by their "seller" entry; a missing or non-String seller counts as "".
class OpenShopSellerComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Map<*, *>)["seller"] as? String ?: "", (b as Map<*, *>)["seller"] as? String ?: "")
}
