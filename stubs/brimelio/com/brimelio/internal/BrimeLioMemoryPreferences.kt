// Stand-in for the BrimeLio SDK, which no registry serves.
package com.brimelio.internal

/** The SDK's cached values, held in memory only, so nothing outlives the process. */
class BrimeLioMemoryPreferences {
    private val values = HashMap<String, Any>()

    @Synchronized
    fun getValue(key: String): Any? = values[key]

    @Synchronized
    fun setValue(key: String, value: Any) {
        values[key] = value
    }
}
