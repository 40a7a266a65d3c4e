// Stand-in for Bukkit's inventory events, not the real ones.
package org.bukkit.event.inventory

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.HandlerList
import org.bukkit.inventory.InventoryView

abstract class InventoryInteractEvent(val whoClicked: Player, val view: InventoryView) : Event() {
    var isCancelled = false
}

// A click on a raw slot: the top inventory's below its size, else the player's.
class InventoryClickEvent(whoClicked: Player, view: InventoryView, rawSlot: Int) : InventoryInteractEvent(whoClicked, view) {
    val clickedInventory = if (rawSlot < view.topInventory.size) view.topInventory else view.bottomInventory
    /**
     * Bottom slots map straight on here; Bukkit places the hotbar after the main rows.
     */
    val slot = if (clickedInventory == view.topInventory) rawSlot else rawSlot - view.topInventory.size
    val currentItem = clickedInventory.getItem(slot)

    override fun getHandlers() = handlerList

    companion object {
        @JvmStatic val handlerList = HandlerList()
    }
}

class InventoryDragEvent(whoClicked: Player, view: InventoryView) : InventoryInteractEvent(whoClicked, view) {
    override fun getHandlers() = handlerList

    companion object {
        @JvmStatic val handlerList = HandlerList()
    }
}
