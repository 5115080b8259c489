package studio.elraria.khaterehbazi.tv.telemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ErrorTest {
    /**
     * With [crash], throws from a background coroutine, which crashes the app. Without it, only a
     * non-fatal error is reported, so the capture pipeline can be checked without losing the screen.
     */
    fun run(crash: Boolean) {
        if (!crash) {
            Report.nonFatal("debug_test", IllegalStateException("Test non-fatal error from the debug server screen (safe to ignore)"))
            return
        }
        // With no handler, the exception reaches the uncaught-exception handler, which ends the
        // process. A fresh scope means nothing else cancels or catches it.
        CoroutineScope(Dispatchers.Default).launch {
            throw IllegalStateException("Test crash in a background coroutine from the debug server screen (safe to ignore)")
        }
    }
}
