// Stand-in for Bukkit's YAML configuration, not the real one: reads and writes through SnakeYAML.
package org.bukkit.configuration.file

import java.io.File
import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class YamlConfiguration : ConfigurationSection() {
    fun save(file: File) = file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(toMap()))

    companion object {
        // A missing file throws here; Bukkit gives an empty configuration.
        fun loadConfiguration(file: File) = YamlConfiguration().apply { fill(Yaml().load<Map<*, *>?>(file.readText()) ?: emptyMap<String, Any>()) }
    }
}
