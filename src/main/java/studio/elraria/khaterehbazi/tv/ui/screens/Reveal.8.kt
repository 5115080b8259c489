package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.ui.components.AutoFocus
import studio.elraria.khaterehbazi.tv.ui.fx.Fireworks
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb
import studio.elraria.khaterehbazi.tv.ui.theme.TextDark

// Final screen: the winners with fireworks, their points, the final scores and buttons to replay or start over.
@Composable
fun WinnerScreen(
    state: HostState,
    pending: Boolean,
    send: (Command) -> Unit,
    onShowReveal: () -> Unit,
    onNewGame: () -> Unit,
    fireworksStopped: Boolean = false
) {
    val colors = LocalKb.current
    val digits = LocalDigits.current
    val dash = stringResource(R.string.sep)
    val and = stringResource(R.string.and)
    val result = state.result
    // Ids with no matching player are dropped, and a null result gives an empty list, so the
    // winner row can render empty.
    val winners = (result?.winnerIds ?: emptyList()).mapNotNull { state.player(it) }
    val replayFocus = remember { FocusRequester() }
    Page(nebula = true, celebrate = { Fireworks(stopped = fireworksStopped) }) {
        HostHud(state, send, spotlight = onShowReveal)
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.reveal_winner),
                color = colors.checkGreen, fontSize = 24.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                winners.forEachIndexed { idx, p ->
                    if (idx > 0) Text("  $and  ", color = colors.parchment.copy(alpha = 0.7f), fontSize = 26.sp)
                    PlayerChip(p)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.reveal_with_points, digits.num(result?.teamTotal ?: 0)),
                color = colors.parchment, fontSize = 26.sp
            )
            Spacer(Modifier.height(16.dp))
            // Final scores need a result; without one, only the spacers keep the layout.
            if (result != null) FinalScores(state, result, dash)
            Spacer(Modifier.height(20.dp))
            Row {
                // Both buttons are disabled while a command is pending, so no second command can
                // be sent before the state updates. Replay goes to the host as a ShowReveal
                // command, unlike the HUD spotlight, which uses the local callback.
                Button(
                    onClick = { send(Command(type = "ShowReveal")) },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.dsGold, contentColor = TextDark),
                    shape = RoundedCornerShape(12.dp),
                    enabled = !pending
                ) { Text("↻  ${stringResource(R.string.reveal_replay)}", modifier = Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
                Spacer(Modifier.width(16.dp))
                Button(
                    onClick = { onNewGame() },
                    modifier = Modifier.focusRequester(replayFocus),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.checkGreen, contentColor = TextDark),
                    shape = RoundedCornerShape(12.dp),
                    enabled = !pending
                ) { Text(stringResource(R.string.new_game), modifier = Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
            }
        }
    }
    // Placed after Page so the requester is already attached to the new-game button when focus is
    // requested.
    AutoFocus(replayFocus)
}
