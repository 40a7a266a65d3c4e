// Stand-in for Bukkit's JavaPlugin, not the real one: the server fills it in before onEnable.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand

open class JavaPlugin : CommandExecutor {
    lateinit var server: Server
    lateinit var dataFolder: File
    val commands = mutableMapOf<String, PluginCommand>()
    val logger: Logger = Logger.getLogger(javaClass.simpleName)

    fun getCommand(name: String) = commands[name]

    open fun onEnable() {}

    open fun onDisable() {}

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>) = false
}
