// Stand-in for Bukkit's inventories and items, not the real ones: slots of item stacks that count and move items.
package org.bukkit.inventory

import org.bukkit.Material

data class ItemMeta(private var name: String? = null, var lore: List<String>? = null) {
    val displayName: String? get() = name

    fun setDisplayName(name: String) {
        this.name = name
    }
}

class ItemStack(val type: Material, var amount: Int = 1) {
    private var meta = ItemMeta()

    // A copy, as on a server: changes count once it is set back.
    var itemMeta: ItemMeta?
        get() = meta.copy()
        set(value) {
            meta = value?.copy() ?: ItemMeta()
        }

    fun isSimilar(other: ItemStack) = type == other.type && meta == other.meta

    override fun toString() = "$type x$amount" + (meta.displayName?.let { " \"$it\"" } ?: "") + (meta.lore?.joinToString(" | ", " ") ?: "")
}

class Inventory(val size: Int, val title: String) {
    private val slots = arrayOfNulls<ItemStack>(size)

    fun getItem(slot: Int) = slots.getOrNull(slot)

    fun setItem(slot: Int, item: ItemStack?) {
        slots[slot] = item
    }

    // Returns what does not fit, by the index of the item given.
    fun addItem(item: ItemStack): HashMap<Int, ItemStack> {
        val stack = slots.find { it?.isSimilar(item) == true }
        val empty = slots.indexOfFirst { it == null }
        if (stack != null) stack.amount += item.amount
        else if (empty >= 0) slots[empty] = ItemStack(item.type, item.amount).apply { itemMeta = item.itemMeta }
        else return hashMapOf(0 to item)
        return hashMapOf()
    }

    fun removeItem(item: ItemStack) {
        var left = item.amount
        for (i in slots.indices) {
            val stack = slots[i]?.takeIf { it.isSimilar(item) } ?: continue
            val taken = minOf(left, stack.amount)
            stack.amount -= taken
            left -= taken
            if (stack.amount == 0) slots[i] = null
        }
    }

    fun containsAtLeast(item: ItemStack, amount: Int) = slots.sumOf { it?.takeIf { it.isSimilar(item) }?.amount ?: 0 } >= amount

    override fun toString() = slots.withIndex().filter { it.value != null }.joinToString("") { "\n  ${it.index}: ${it.value}" }
}

class InventoryView(val topInventory: Inventory, val bottomInventory: Inventory) {
    val title get() = topInventory.title
}
