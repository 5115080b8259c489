// Stand-in for the BrimeLio SDK, which no registry serves.
package com.brimelio

/** Where the SDK writes its own diagnostics. */
fun interface BrimeLioLogger {
    fun log(message: String)
}
