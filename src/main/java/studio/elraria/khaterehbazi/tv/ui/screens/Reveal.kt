package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.api.RoundOutcome
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.api.winner
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.LocalLang
import studio.elraria.khaterehbazi.tv.ui.components.AutoFocus
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb

/**
 * Reveal screen: shows the round's outcome over the card's cover, with a correction sheet
 * that can be opened on demand.
 */
@Composable
fun RevealScreen(
  state: HostState,
  revealed: ViewRound.Revealed,
  media: Media,
  pending: Boolean,
  send: (Command) -> Unit,
  onBoard: () -> Unit,
  onBackToWinner: () -> Unit,
  video: Boolean = false,
) {
  val k = LocalKb.current
  val digits = LocalDigits.current
  val lang = LocalLang.current
  val sep = stringResource(R.string.sep)
  val and = stringResource(R.string.and)
  val outcome = revealed.outcome
  val winner = outcome.winner
  // Correct steals recorded for this round.
  val correctSteals = revealed.answers.filter { it is JudgedAnswer.Steal && it.correct }
  // A steal outcome counts as stolen by nobody when the stealing player has no correct steal among
  // the judged answers. The heading then reads as no winner, and the steal line below is skipped.
  val stolenByNobody = outcome is RoundOutcome.Stolen && correctSteals.none { s -> s.playerId == outcome.playerId }
  /** Whether the correction sheet is shown. */
  var showOverride by remember { mutableStateOf(false) }
  /** Focus target shared by the page content and [AutoFocus]. */
  val requester = remember { FocusRequester() }

  // A player id missing from the room shows as an em dash rather than failing.
  fun nameOf(state: HostState, id: String): String = state.player(id)?.name ?: "\u2014"
  /** Position of a player in the room's player list, 0 when the player is absent. */
  fun indexOf(state: HostState, id: String): Int = state.players.indexOfFirst { it.id == id }.coerceAtLeast(0)

  val card = revealed.card
  // The category card shows for video rounds, or when the card has a category.
  val coverVisible = video || card.category != null
  val cover = revealed.cover?.let { c ->
    @Composable { m: Modifier, scale: ContentScale ->
      // Media headers go with every cover request.
      val ctx = LocalContext.current
      AsyncImage(model = ImageRequest.Builder(ctx).data(media.absolute(c.url))
        .httpHeaders(NetworkHeaders.Builder().apply { media.headers.forEach { (k, v) -> set(k, v) } }.build())
        .build(),
        contentDescription = null, modifier = m, contentScale = scale)
    }
  }

  Page(focus = true) {
    // ── The stage, with the cover behind it. ──
    Stage(cover = cover) {
      // ── Category card in the top corner. ──
      Box(Modifier.align(Alignment.TopEnd).padding(Top(5), Horizontal(10))) {
        AsideCategoryCard(card = card, visible = coverVisible)
      }

      Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(if (stolenByNobody) R.string.round_no_winner else R.string.winner),
          style = TypeScale.subhead, color = k.ink2)
        Spacer(Modifier.height(10.dp))
        // With no winner the "nobody" string is shown instead of a name.
        Text(winner?.let { nameOf(state, it) } ?: stringResource(R.string.reveal_nobody),
          style = TypeScale.hero.copy(fontSize = 60.sp), color = k.gold, fontWeight = FontWeight.ExtraBold)
        if (outcome is RoundOutcome.Stolen && !stolenByNobody) {
          // The stealer first, then every correct steal, joined by the separator.
          val names = listOf(nameOf(state, outcome.playerId)) + correctSteals.map { nameOf(state, it.playerId) }
          // Joins the names with the separator only between entries. For example, ["A", "B", "C"]
          // becomes "A" + sep + "B" + sep + "C", with no leading separator.
          val list = names.foldIndexed("") { i, acc, n -> acc + (if (i == 0) "" else sep) + n }
          // With no correct steals the plain quote is shown. Otherwise the "and" form takes the
          // conjunction and the joined list, with a separate string for right-to-left layouts.
          val label = if (correctSteals.isEmpty()) stringResource(R.string.r_steal_quote)
            else stringResource(if (RTL) R.string.r_steal_quote_and_rtl else R.string.r_steal_quote_and, and, list)
          Text(label, style = TypeScale.sub, color = k.crimson)
        }
        // One fast answer anywhere in the round is enough to show the fast badge.
        if (revealed.answers.any { it is JudgedAnswer.Fast }) {
          Text(stringResource(R.string.reveal_fast), style = TypeScale.small, color = k.sky)
        }
        Spacer(Modifier.height(16.dp))
        Text(buildString {
          append("+${digits(revealed.pointsAwarded)}")
          // A null fast bonus counts as 0, and the bonus part appears only when it is above zero.
          // That check also means it is non-null at the `!!`.
          if ((revealed.fastBonus ?: 0) > 0) append("  ·  ").append(stringResource(R.string.reveal_fast_bonus, digits(revealed.fastBonus!!)))
        }, style = TypeScale.xl, color = k.cream, fontWeight = FontWeight.Bold)
      }
    }

    // ── Action dock. ──
    RevealDock(dockFocus = requester, onFixMistake = { showOverride = true }, onBoard = onBoard, onBackToWinner = onBackToWinner)
  }

  // ── Correction sheet. ──
  if (showOverride) {
    OverrideSheet(state, revealed, onDismiss = { showOverride = false }, send = send)
  }
  // The requester is also given to the dock, so initial focus lands on the dock's actions.
  AutoFocus(requester)
}
