package me.belvotra.shop

// Orders offers by their "price" entry; a missing or non-Double price counts as 0.0.
class InventoryClickPriceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Map<*, *>)["price"] as? Double ?: 0.0, (b as Map<*, *>)["price"] as? Double ?: 0.0)
}
