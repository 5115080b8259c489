package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Sets only the content description that accessibility services read aloud.
 */
fun Modifier.semanticsLabel(label: String): Modifier =
    this.semantics { contentDescription = label }

/** Request focus a few times with short delays, since a single early request
 *  can be a silent no-op. Once a request lands, waits briefly and requests
 *  focus once more before resolving. */
suspend fun FocusRequester.focusSoon() {
    delay(120)
    repeat(10) {
        // A throwing request counts as a failed attempt, so about 1.1 seconds pass before giving
        // up.
        if (runCatching { requestFocus(FocusDirection.Enter) }.getOrDefault(false)) {
            delay(250)
            runCatching { requestFocus(FocusDirection.Enter) }
            return
        }
        delay(100)
    }
}

/** When [enabled], waits for the window to be focused, then focuses `requester`. */
@Composable
fun AutoFocus(
    requester: FocusRequester,
    vararg keys: Any?,
    enabled: Boolean = true,
) {
    val windowInfo = LocalWindowInfo.current
    // Changing any key or enabled cancels a pending wait and restarts it.
    LaunchedEffect(*keys, enabled) {
        if (!enabled) return@LaunchedEffect
        // Returns at once if the window already has focus.
        snapshotFlow { windowInfo.isWindowFocused }.first { it }
        requester.focusSoon()
    }
}
