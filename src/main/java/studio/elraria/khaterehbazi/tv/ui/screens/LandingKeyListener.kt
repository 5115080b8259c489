package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Counts consecutive Up presses; seven in a row call [onServer]. Any other
 *  key-down resets the count. Inert when [onServer] is null. */
internal class LandingKeyListener(private val onServer: (() -> Unit)?, private val ups: MutableIntState) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        if (onServer != null && e.type == KeyEventType.KeyDown) {
            if (e.key == Key.DirectionUp) {
                ups.intValue = ups.intValue + 1
                // The count is cleared before the callback, so another trigger needs seven fresh
                // presses.
                if (ups.intValue >= 7) {
                    ups.intValue = 0
                    onServer.invoke()
                }
            } else {
                // Only key-down events reach this branch, so releasing Up does not reset the
                // count.
                ups.intValue = 0
            }
        }
        return false  // never consume, so normal focus/navigation still works
    }

}
