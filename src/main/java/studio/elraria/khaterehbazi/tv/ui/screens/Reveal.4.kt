package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.localDigits
import studio.elraria.khaterehbazi.tv.i18n.localLang
import studio.elraria.khaterehbazi.tv.i18n.localName
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.localKb

// One row of a judged answer on the reveal screen.
@Composable
private fun GuessRow(
    index: Int,
    answer: JudgedAnswer,
    revealed: ViewRound.Revealed,
    state: HostState,
    win: Boolean,
    avatar: Int,
    compact: Boolean,
) {
    val colors = localKb.current
    val digits = localDigits.current
    val lang = localLang.current
    val sep = stringResource(R.string.sep)
    val shape = RoundedCornerShape(KbSpace.rMd)

    // Rows that did not win still get a border, but it is zero-width and in the surface color, so
    // nothing is drawn. The winning row gets a 3dp outline in the selection color.
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .background(colors.surface, shape)
            .border(
                if (win) 3.dp else 0.dp,
                if (win) colors.sel else colors.surface,
                shape,
            ).padding(horizontal = 8.dp, vertical = if (compact) 2.dp else 5.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Auto passes get a dash instead of a position. Others show index plus one, so the answer
        // at index 0 is labelled 1, in local digits.
        T(
            if (answer is JudgedAnswer.Pass && answer.auto) "–" else fmt(index + 1, digits),
            KbType.sm,
            FontWeight.Black,
            colors.text2,
        )
        Avatar(avatar, if (compact) 18.dp else 26.dp)
        // Name + the guess, per-word colored against the card.
        Column(modifier = Modifier.weight(1f)) {
            val ply = state.player(answer.playerId)
            // A player id with no match in the host state shows an em dash instead of a name.
            T(ply?.name ?: "—", if (compact) KbType.xs else KbType.md, FontWeight.Black, maxLines = 1)
            when (answer) {
                is JudgedAnswer.Pass -> {
                    // Compact rows leave this line out; their pass label is drawn at the end of
                    // the row.
                    if (!compact) {
                        T(
                            stringResource(if (answer.auto) R.string.guess_no_answer else R.string.guess_pass),
                            KbType.xs,
                            FontWeight.Bold,
                            colors.text2,
                        )
                    }
                }
                is JudgedAnswer.Steal -> {
                    // With a missing name, each guessed name is checked against the card itself.
                    val hasMissing = answer.missing != null
                    // An id that is null or not found in revealed.names is skipped silently. A
                    // guess may therefore show zero, one or two words.
                    val words =
                        listOfNotNull(answer.nameId, answer.nameId2).mapNotNull { id ->
                            revealed.names[id]?.let {
                                localName(lang, it.fa, it.en) to
                                    (if (hasMissing) id in revealed.card.nameIds else answer.nameOk)
                            }
                        }
                    Row(verticalAlignment = Alignment.Top) {
                        // With more than 10 answers the guessed names are dropped from every row,
                        // so only the year stays. This keeps large rounds readable; the year is
                        // shown regardless.
                        if (revealed.answers.size <= 10) {
                            // Each word takes an equal weighted share of the row and is cut to one
                            // line. This keeps the year visible however long the names are. The
                            // separator is appended after every word, including the last.
                            words.forEach { (word, ok) ->
                                T(
                                    word + sep,
                                    KbType.sm,
                                    FontWeight.Bold,
                                    if (ok) colors.text else colors.bad,
                                    Modifier.weight(1f),
                                    maxLines = 1,
                                )
                            }
                        }
                        T(
                            fmt(answer.year, digits),
                            KbType.sm,
                            FontWeight.Black,
                            if (answer.yearOk) colors.text else colors.bad,
                        )
                    }
                    if (!compact) {
                        // Why the guess was judged wrong, if there is a reason to show.
                        guessWhy(answer, revealed.card.deck)?.let {
                            T(it, KbType.xs, FontWeight.Bold, colors.bad, maxLines = 1)
                        }
                    }
                }
            }
        }
        if (answer is JudgedAnswer.Pass) {
            // In compact rows the pass label sits here; with many answers it shrinks to a dash.
            if (compact) {
                T(
                    if (revealed.answers.size > 10) "–" else stringResource(R.string.guess_pass),
                    KbType.xs,
                    FontWeight.Bold,
                    colors.text2,
                )
            }
        } else {
            // Only non-pass answers get a check or cross icon.
            if (answer.correct) {
                Image(
                    painter = painterResource(R.drawable.icon_check),
                    contentDescription = stringResource(R.string.guess_right),
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(colors.ok),
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.icon_x),
                    contentDescription = stringResource(R.string.guess_wrong),
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(colors.bad),
                )
            }
        }
    }
}
