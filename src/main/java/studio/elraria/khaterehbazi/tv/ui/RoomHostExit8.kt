/*
 * After a cancellable 200 ms delay, writes true into the shared exit state; cancellation skips the
 * write.
 */
package studio.elraria.khaterehbazi.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class RoomHostExit8(private val exitDelegate: MutableState<Boolean>) {
    suspend fun run() {
        delay(200)
        exitDelegate.value = true
    }
}
