package com.elvaria.companion.settings

/** Узкий интерфейс KV, достаточный для настроек. */
interface KeyValueStore {
    /**
     * Values may be null both ways; put writes several keys in one call.
     */
    fun get(key: String): String?
    fun put(values: Map<String, String?>)
}
