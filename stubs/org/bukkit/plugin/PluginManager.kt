// Stand-in for Bukkit's plugin manager, not the real one: registers listeners in their events' handler lists.
package org.bukkit.plugin

import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class PluginManager {
    // As a server does, through the event class's static getHandlerList(); without it the listener can't be registered.
    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        for (method in listener.javaClass.methods) {
            val type = method.parameterTypes.singleOrNull() ?: continue
            if (!method.isAnnotationPresent(EventHandler::class.java) || !Event::class.java.isAssignableFrom(type)) continue
            (type.getMethod("getHandlerList").invoke(null) as HandlerList).handlers += { event -> method.invoke(listener, event) }
        }
    }

    fun callEvent(event: Event) = event.getHandlers().handlers.forEach { it(event) }
}
