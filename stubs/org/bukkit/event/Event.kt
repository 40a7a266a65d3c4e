// Stand-in for Bukkit's event API, not the real one: events reach the handlers registered in their handler list.
package org.bukkit.event

abstract class Event {
    abstract fun getHandlers(): HandlerList
}

class HandlerList {
    val handlers = mutableListOf<(Event) -> Unit>()

    init {
        allLists += this
    }

    companion object {
        private val allLists = mutableListOf<HandlerList>()

        // A server that stops drops every handler it registered.
        fun unregisterAll() = allLists.forEach { it.handlers.clear() }
    }
}

interface Listener

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler
