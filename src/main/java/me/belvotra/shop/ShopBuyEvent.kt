/*
 * Bukkit event carrying the buyer, the seller's name and the offer map, with one handler list
 * shared by all instances.
 */
package me.belvotra.shop

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class ShopBuyEvent(val buyer: Player, val seller: String, val offer: Map<String, Any>): Event() {
    override fun getHandlers(): HandlerList {
        return ShopBuyEvent.handlers
    }

    companion object {
        private val handlers = HandlerList()

        /**
         * Bukkit requires this static method on each event class in order to register listeners.
         */
        @JvmStatic
        fun getHandlerList(): HandlerList = handlers
    }
}
