// Stand-in for a Bukkit player, not the real one: prints what the player is shown and keeps the messages.
package org.bukkit.entity

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.command.CommandSender
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView

class Player(val name: String) : CommandSender {
    val uniqueId: UUID = UUID.nameUUIDFromBytes(name.toByteArray())
    val messages = mutableListOf<String>()
    val inventory = Inventory(36, "$name's inventory")
    var view: InventoryView? = null
    var isOp = false
    val world get() = Bukkit.server.world
    val location get() = Location(world)

    fun sendMessage(message: String) {
        messages += message
        println("[$name] $message")
    }

    /**
     * Here ops hold every permission and others none; Bukkit also gives non-ops permissions that
     * default to true.
     */
    fun hasPermission(permission: String) = isOp

    fun openInventory(top: Inventory) {
        view = InventoryView(top, inventory)
        println("[$name] opens \"${top.title}\"$top")
    }

    fun closeInventory() {
        view = null
        println("[$name] closes the screen")
    }

    fun performCommand(commandLine: String) = Bukkit.server.dispatchCommand(this, commandLine)

    // A click on a raw slot of the open screen; true when the plug-in cancelled it.
    fun click(rawSlot: Int) = InventoryClickEvent(this, view!!, rawSlot).also { Bukkit.server.pluginManager.callEvent(it) }.isCancelled

    fun drag() = InventoryDragEvent(this, view!!).also { Bukkit.server.pluginManager.callEvent(it) }.isCancelled
}
