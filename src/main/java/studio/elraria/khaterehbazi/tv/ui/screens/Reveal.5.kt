package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.api.getWinner
import studio.elraria.khaterehbazi.tv.ui.theme.localKb

/**
 * Explains a failed steal: lists the parts of the answer that were missing,
 * plus the year when it was wrong. Returns null when there is nothing to say.
 */
@Composable
private fun guessWhy(steal: JudgedAnswer.Steal, deck: String): String? {
    // Without a missing list there is no breakdown, so nothing is said even if the year was wrong.
    val missing = steal.missing ?: return null
    if (steal.correct) return null
    val isScenes = deck == "scenes"
    val labels = missing.map {
        when {
            // In the "scenes" deck the "artist" part is shown as the director.
            it == "artist" -> if (isScenes) R.string.part_director else R.string.part_artist
            it == "production" -> R.string.part_production
            // In "scenes" any other part name counts as production; elsewhere it counts as the
            // title.
            isScenes -> R.string.part_production
            else -> R.string.part_title
        }
    }
    // The year comes last. For example, missing ["artist"] with a wrong year gives artist and year
    // joined by the "and" string.
    val parts = labels.map { stringResource(it) } + if (steal.yearOk) emptyList() else listOf(stringResource(R.string.part_year))
    return if (parts.isEmpty()) null else stringResource(R.string.guess_why,
        parts.joinToString(stringResource(R.string.and)))
}

/**
 * Lets the host overrule the judged round: pick who takes it (or discard it)
 * and mark failed steals as correct.
 */
@Composable
private fun OverrideSheet(
    state: HostState,
    round: ViewRound.Revealed,
    onClose: () -> Unit,
    send: (Command) -> Unit,
) {
    val kb = localKb.current
    // Starts on the judged winner, or "discard" when getWinner gives null.
    var pick by remember { mutableStateOf(getWinner(round.outcome) ?: "discard") }
    // Starts empty. Only the steals the host toggles here are sent as correct.
    var stolen by remember { mutableStateOf(emptySet<String>()) }
    val failedSteals = round.answers.filterIsInstance<JudgedAnswer.Steal>().filter { !it.correct }
    Sheet(onClose, 560.dp) {
        Text(
            text = stringResource(R.string.override_title),
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            color = kb.desert,
        )
        // Who takes the round; "discard" voids it.
        (state.teams.map { it.id } + "discard").forEach { ref ->
            GlassButton(
                text = if (ref == "discard") stringResource(R.string.discard) else state.labelFor(ref),
                variant = if (pick == ref) KbVariant.GREEN else KbVariant.GLASS,
                onClick = { pick = ref },
            )
        }
        // Failed steals the host may still count as correct.
        failedSteals.forEach { steal ->
            val team = steal.team
            GlassButton(
                text = stringResource(R.string.steal_for, state.labelFor(team)),
                variant = if (team in stolen) KbVariant.GREEN else KbVariant.GLASS,
                onClick = { stolen = if (team in stolen) stolen - team else stolen + team },
            )
            guessWhy(steal, round.category)?.let {
                Text(text = it, fontSize = 14.sp, color = kb.creamSubtle)
            }
        }
        // Sends the command before closing the sheet.
        GlassButton(
            text = stringResource(R.string.confirm),
            variant = KbVariant.GREEN,
            onClick = {
                send(Command.Override(winner = pick, steals = stolen))
                onClose()
            },
        )
    }
}
