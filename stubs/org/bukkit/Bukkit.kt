// Stand-in for the Bukkit API and a Minecraft server, not the real ones: only what the shop plug-in calls.
package org.bukkit

import java.io.File
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.event.HandlerList
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

object Bukkit {
    lateinit var server: Server

    /**
     * Only an exact, case-sensitive name matches, unlike Bukkit, which also matches
     * case-insensitively and by prefix.
     */
    fun getPlayer(name: String): Player? = server.getPlayer(name)
}

enum class Material {
    ANVIL, ARROW, BARRIER, BOOK, DIAMOND, GOLD_INGOT, LIME_WOOL, NAME_TAG, OAK_PLANKS, PAPER, RED_WOOL;

    companion object {
        fun getMaterial(name: String): Material? = entries.find { it.name == name }
    }
}

class Location(val world: World)

// The one world: keeps the items dropped into it.
class World {
    val droppedItems = mutableListOf<ItemStack>()

    fun dropItemNaturally(location: Location, item: ItemStack) {
        droppedItems += item
        println("[world] drops $item")
    }
}

// The server: loads the plug-in named by plugin.yml, keeps the players online and runs their commands.
class Server(private val pluginsFolder: File = File("plugins")) {
    val pluginManager = PluginManager()
    val world = World()
    private val players = mutableMapOf<String, Player>()
    lateinit var plugin: JavaPlugin

    init {
        Bukkit.server = this
    }

    fun load() {
        val description = javaClass.classLoader.getResourceAsStream("plugin.yml")!!.use { Yaml().load<Map<String, Any>>(it) }
        plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.server = this
        plugin.dataFolder = File(pluginsFolder, description["name"] as String)
        (description["commands"] as Map<*, *>).keys.forEach { plugin.commands["$it"] = PluginCommand("$it") }
        plugin.onEnable()
    }

    fun stop() {
        plugin.onDisable()
        HandlerList.unregisterAll()
    }

    fun join(name: String): Player = Player(name).also {
        players[name] = it
        pluginManager.callEvent(PlayerJoinEvent(it))
    }

    fun getPlayer(name: String): Player? = players[name]

    /**
     * The owner is ignored and any size is accepted, unlike Bukkit, which keeps the owner as
     * holder and throws unless the size is a multiple of 9.
     */
    fun createInventory(owner: Any?, size: Int, title: String) = Inventory(size, title)

    fun dispatchCommand(sender: Player, commandLine: String): Boolean {
        val words = commandLine.trim().split(Regex("\\s+"))
        return plugin.getCommand(words[0].lowercase())?.execute(sender, words[0], words.drop(1).toTypedArray()) ?: false
    }
}
