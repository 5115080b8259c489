package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key still decodes; the all-default value never counts as
 * newer.
 */
@Serializable
data class AppUpdateInfo(val versionCode: Int? = null, val size: Long = 0, val sha256: String = "",
                         val url: String = "") {
    /** True when this build is newer than [current] and comes with a full SHA-256 and a URL. */
    fun newerThan(current: Int): Boolean {
        val code = versionCode
        // 64 is the length of a SHA-256 digest written as hex.
        return code != null && code > current && sha256.length == 64 && url.isNotEmpty()
    }
}
