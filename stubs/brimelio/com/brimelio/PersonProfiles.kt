// Stand-in for the BrimeLio SDK, which no registry serves: the value is kept in the config only.
package com.brimelio

/** Which events build a person profile; this stand-in sends nothing, so it changes no capture. */
enum class PersonProfiles {
    IDENTIFIED_ONLY,
}
