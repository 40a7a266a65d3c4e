// Stand-in for a Minecraft server's console, not the real one: loads the plug-in and plays players from standard input.
package org.bukkit

import org.bukkit.inventory.ItemStack

fun main() {
    val server = Server()
    server.load()
    for (line in generateSequence(::readLine)) {
        val words = line.trim().split(Regex("\\s+"))
        val player = server.getPlayer(words.getOrElse(1) { "" }) ?: server.getPlayer(words[0])
        when {
            words[0] == "stop" -> break
            words[0] == "join" -> server.join(words[1])
            player == null -> println("Unknown line: $line")
            words[0] == "give" -> player.inventory.addItem(ItemStack(Material.valueOf(words[2]), words[3].toInt()))
            words[0] == "op" -> player.isOp = true
            words[1].startsWith("/") -> player.performCommand(line.substringAfter('/'))
            words[1] == "click" -> println("[${player.name}] click ${if (player.click(words[2].toInt())) "cancelled" else "not cancelled"}")
            words[1] == "drag" -> println("[${player.name}] drag ${if (player.drag()) "cancelled" else "not cancelled"}")
            words[1] == "inv" -> println("[${player.name}] inventory:${player.inventory}")
            else -> println("Unknown line: $line")
        }
    }
    server.stop()
}
