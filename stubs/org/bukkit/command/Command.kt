// Stand-in for the Bukkit command API, not the real one: only what the shop plug-in calls.
package org.bukkit.command

interface CommandSender

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

open class Command(val name: String)

// A command from plugin.yml; its executor runs it.
class PluginCommand(name: String) : Command(name) {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor) {
        this.executor = executor
    }

    /**
     * No permission test and no usage reply on false, unlike Bukkit.
     */
    fun execute(sender: CommandSender, label: String, args: Array<out String>): Boolean = executor?.onCommand(sender, this, label, args) ?: false
}
