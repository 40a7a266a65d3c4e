// Stand-in for Bukkit's configuration sections, not the real ones: a tree of sections over dotted paths.
package org.bukkit.configuration

open class ConfigurationSection {
    private val values = LinkedHashMap<String, Any>()

    // The section that holds the last key of the path, made on the way when asked to.
    private fun holder(path: String, make: Boolean): Pair<ConfigurationSection, String>? {
        val keys = path.split('.')
        var section = this
        for (key in keys.dropLast(1)) {
            section = section.values[key] as? ConfigurationSection
                ?: if (make) ConfigurationSection().also { section.values[key] = it } else return null
        }
        return section to keys.last()
    }

    private fun get(path: String): Any? = holder(path, false)?.let { (section, key) -> section.values[key] }

    fun set(path: String, value: Any?) {
        val (section, key) = holder(path, true)!!
        if (value == null) section.values.remove(key) else section.values[key] = value
    }

    fun contains(path: String) = get(path) != null

    fun createSection(path: String, map: Map<*, *> = emptyMap<String, Any>()): ConfigurationSection = ConfigurationSection().also {
        it.fill(map)
        set(path, it)
    }

    // Nested maps become sections.
    protected fun fill(map: Map<*, *>): Unit = map.forEach { (key, value) -> if (value is Map<*, *>) createSection("$key", value) else set("$key", value) }

    protected fun toMap(): Map<String, Any> = values.mapValues { (_, value) -> (value as? ConfigurationSection)?.toMap() ?: value }

    fun getConfigurationSection(path: String) = get(path) as? ConfigurationSection

    fun getList(path: String) = get(path) as? List<*>

    /**
     * A non-String value gives def here; Bukkit returns its toString().
     */
    fun getString(path: String, def: String? = null) = get(path) as? String ?: def

    fun getInt(path: String, def: Int = 0) = (get(path) as? Number)?.toInt() ?: def

    fun getDouble(path: String, def: Double = 0.0) = (get(path) as? Number)?.toDouble() ?: def
}
