// Stand-in for Bukkit's join event, not the real one.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class PlayerJoinEvent(val player: Player) : Event() {
    override fun getHandlers() = handlerList

    companion object {
        @JvmStatic val handlerList = HandlerList()
    }
}
