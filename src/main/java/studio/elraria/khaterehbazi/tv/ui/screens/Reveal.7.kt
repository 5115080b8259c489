package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.state.ranked
import studio.elraria.khaterehbazi.tv.ui.components.AutoFocus
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb

// Adds or removes the steal's player from the selected set.
private fun overrideSheetStealToggle(
    checked: Boolean,
    steal: JudgedAnswer.Steal,
    selected: MutableState<Set<String>>,
) {
    // A checked box means the player is already selected, so it is removed; otherwise it is added.
    // Adding an id that is already in the set changes nothing.
    setOverrideSheetSelected(
        selected,
        if (checked) overrideSheetSelected(selected) - steal.playerId
        else overrideSheetSelected(selected) + steal.playerId,
    )
}

// Sends the override (an empty selection goes as null) and closes the sheet.
private fun overrideSheetSubmit(
    onSubmit: (Command.Override) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    selected: MutableState<Set<String>>,
) {
    // The ids go out in the set's own iteration order, and the sheet closes only after the
    // override has been handed to onSubmit.
    onSubmit(Command.Override(overrideSheetName(name), overrideSheetSelected(selected).toList().ifEmpty { null }))
    onDismiss()
}

/** صفحهٔ جدول امتیازات. [onClose] بازگشت. */
@Composable
fun ScoreboardScreen(state: HostState, onClose: () -> Unit) {
    val colors = LocalKb.current
    val digits = LocalDigits.current
    val target = state.settings.targetCards
    val closeFocus = remember { FocusRequester() }
    BackHandler(onBack = onClose)
    Page(true) {
        HostBar(state) {
            // Before any round exists, the heading shows round zero.
            T(
                stringResource(R.string.board_after, fmt(state.round?.number ?: 0, digits)),
                KbType.md, FontWeight.Black, colors.onStage,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            T(
                stringResource(R.string.board_goal, fmt(target, digits)),
                KbType.lg, FontWeight.Black, colors.onStage,
                Modifier.weight(1f),
            )
            KbButton(stringResource(R.string.back), onClose, modifier = Modifier.focusRequester(closeFocus))
        }
        Gap(10.dp)

        // With more than eight players (for example nine), the list switches to two columns with
        // tighter spacing.
        val compact = state.players.size > 8
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (compact) 2 else 1),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by player id, so a row keeps its item state when the ranking reorders
            // it. Player ids must be unique, because the lazy grid rejects duplicate keys.
            val players = ranked(state.players)
            items(
                players,
                key = { it.first.id },
            ) { (p, rank) ->
                val teamId = p.team
                // Only a rank-1 player with at least one card is highlighted. When every hand is
                // zero, no row gets the leader background.
                val leader = rank == 1 && p.hand > 0
                // A player with no team, or whose team id matches no entry in state.teams, gets no
                // team column.
                val team = teamId?.let { id -> state.teams.find { it.id == id } }
                val shape = RoundedCornerShape(7.dp)
                Row(
                    Modifier.fillMaxWidth()
                        .clip(shape)
                        .background(if (leader) colors.leaderBg else colors.card)
                        .border(1.dp, colors.border, shape)
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "#${fmt(rank, digits)}",
                        width = 48.dp,
                        style = KbType.mono,
                        fontWeight = FontWeight.Bold,
                        color = colors.muted,
                    )
                    Text(
                        p.label,
                        modifier = Modifier.weight(1f),
                        style = KbType.md,
                        fontWeight = FontWeight.ExtraBold,
                        color = if (p.active) colors.text else colors.muted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (team != null) Text(
                        team.label,
                        width = 72.dp,
                        style = KbType.sm,
                        fontWeight = FontWeight.ExtraBold,
                        color = teamColor(team.color),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The fixed width keeps the card counts lined up across rows.
                    Text(
                        "${stringResource(R.string.board_card, fmt(p.hand, digits))} / ${stringResource(R.string.board_cap, fmt(p.captured, digits))}",
                        width = 180.dp,
                        style = KbType.base,
                        fontWeight = FontWeight.Black,
                        color = colors.text,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                    )
                    // Players who have left stay listed, drawn muted and tagged.
                    if (!p.active) Text(
                        stringResource(R.string.board_left),
                        style = KbType.sm,
                        fontWeight = FontWeight.ExtraBold,
                        color = colors.muted,
                    )
                }
            }
        }
    }
    // This runs after the content is composed, so the back button's focus requester is already
    // attached when focus is requested.
    AutoFocus(closeFocus)
}
