package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.api.RoundOutcome
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.i18n.joinNames
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.theme.KbColors
import studio.elraria.khaterehbazi.tv.ui.theme.KbType

// First beat: how the active player's placement went.
@Composable
private fun beat1Line(
    rv: ViewRound.Revealed,
    compact: Boolean,
    c: KbColors,
    st: HostState,
) {
    val name = nameOf(st, rv.activePlayerId)
    val text = when {
        rv.placement == null -> stringResource(R.string.beat1_none, name)
        // When placement is present, else covers any placement whose correct is not true.
        rv.placement?.correct == true -> stringResource(R.string.beat1_right, name)
        else -> stringResource(R.string.beat1_wrong, name)
    }
    T(text, if (compact) KbType.sm else KbType.md, FontWeight.ExtraBold, c.onStage)
}

// Second beat: who else guessed it, and who took the card if it was stolen.
@Composable
private fun beat2Line(
    answers: List<JudgedAnswer>,
    separator: String,
    lastSeparator: String,
    outcome: RoundOutcome,
    compact: Boolean,
    c: KbColors,
    st: HostState,
) {
    // Names are joined even when answers is empty; the none branch never uses the result.
    val names = joinNames(answers.map { nameOf(st, it.playerId) }, separator, lastSeparator)
    val text = when {
        answers.isEmpty() -> stringResource(R.string.beat2_none)
        answers.size == 1 -> stringResource(R.string.beat2_one, names)
        // Stolen is only checked with two or more answers, so a steal by a single guesser still
        // shows the one-name line.
        outcome is RoundOutcome.Stolen ->
            stringResource(R.string.beat2_many_winner, names, nameOf(st, outcome.playerId))
        else -> stringResource(R.string.beat2_many, names)
    }
    T(text, if (compact) KbType.sm else KbType.md, FontWeight.ExtraBold, c.onStage)
}

@Composable
private fun ColumnScope.revealPanel(
    outcome: RoundOutcome,
    rv: ViewRound.Revealed,
    st: HostState,
    onBoard: () -> Unit,
    onBackToWinner: (() -> Unit)?,
    boardFocus: FocusRequester,
) {
    // Board and, when offered, Back-to-winner sit side by side at the top of the panel.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        KbButton(stringResource(R.string.board), onBoard, modifier = Modifier.focusRequester(boardFocus))
        if (onBackToWinner != null) {
            KbButton(stringResource(R.string.back_to_winner), onBackToWinner)
        }
    }
    Gap(8.dp)
    T(stringResource(R.string.guesses), KbType.md, FontWeight.Black)
    Gap(6.dp)
    // Stays null unless the card was stolen.
    val stolenBy = (outcome as? RoundOutcome.Stolen)?.playerId
    // More than 6 answers tightens the row spacing; more than 10 splits them into two columns.
    val n = rv.answers.size
    val dense = n > 6
    // For example, 7 answers give one dense column, and 11 give two dense columns at 3dp spacing.
    val columns = if (n > 10) 2 else 1
    // weight(1f) gives the grid only the height left in the column, so long lists scroll inside
    // the panel.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(if (dense) 3.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keys must be unique in a lazy grid, so each playerId may appear at most once in answers.
        // A repeated id throws at composition.
        itemsIndexed(rv.answers, key = { _, a -> a.playerId }) { _, a ->
            revealAnswer(a, rv, st, stolenBy, dense)
        }
    }
}
