/*
 * Compose screens for the end of a round and the end of a game on the TV host. The reveal screen
 * shows the judged outcome over a dimmed cover, then hands the card, guesses and actions to
 * RevealPage. An override sheet lets the host send Command.Override. The scoreboard and winner
 * screens rank players with ranked and lay them out in one or two grid columns depending on player
 * count. All game data comes in as HostState and ViewRound.Revealed, and all changes leave through
 * the send or onCommand callbacks. Each screen makes a FocusRequester, attaches it to one button,
 * and passes it to AutoFocus after building the page.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.Card
import studio.elraria.khaterehbazi.tv.api.CardArtist
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.GameResult
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.api.PlayerSummary
import studio.elraria.khaterehbazi.tv.api.RoundOutcome
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.api.winner
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.LocalLang
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.joinNames
import studio.elraria.khaterehbazi.tv.i18n.localName
import studio.elraria.khaterehbazi.tv.state.ranked
import studio.elraria.khaterehbazi.tv.ui.components.AutoFocus
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.components.Kind
import studio.elraria.khaterehbazi.tv.ui.components.ScenePlate
import studio.elraria.khaterehbazi.tv.ui.components.Segments
import studio.elraria.khaterehbazi.tv.ui.components.tvFocusable
import studio.elraria.khaterehbazi.tv.ui.fx.Fireworks
import studio.elraria.khaterehbazi.tv.ui.theme.KbColors
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb
import studio.elraria.khaterehbazi.tv.ui.theme.kbText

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
  onBackToWinner: (() -> Unit)?,
  video: Boolean = false,
) {
  // Theme colours, digit style and language come from composition locals, so this screen follows
  // whatever the surrounding theme provides.
  val k = LocalKb.current
  val digits = LocalDigits.current
  val lang = LocalLang.current
  // The separator and conjunction strings are resolved once here and passed down, so RevealPage
  // joins names with the same words as the headline.
  val sep = stringResource(R.string.sep)
  val and = stringResource(R.string.and)
  val outcome = revealed.outcome
  // Null when the outcome has no winner; the headline then falls back to reveal_nobody, and the
  // handed flag below stays false.
  val winner = outcome.winner
  // Correct steals recorded for this round.
  val correctSteals = revealed.answers.filter { it is JudgedAnswer.Steal && it.correct }
  // True only when the outcome is Stolen and none of the correct steals belongs to the outcome's
  // player. Example: Stolen by p2, with correct steals only from p3, gives true. The headline then
  // reads round_no_winner and the steal line is skipped.
  val stolenByNobody = outcome is RoundOutcome.Stolen && correctSteals.none { s -> s.playerId == outcome.playerId }
  /** Whether the correction sheet is shown. */
  val showOverride = remember { mutableStateOf(false) }
  /** Focus target shared by the page content and [AutoFocus]. */
  val requester = remember { FocusRequester() }

  val card = revealed.card
  // Controls only the category plate; the dimmed background cover depends on revealed.cover alone.
  val coverVisible = video || card.category != null
  // Built only when the round has a cover. The lambda is used twice, as the dim full-size
  // background and as RevealPage's poster, and each caller picks its own modifier and content
  // scale.
  val cover = revealed.cover?.let { c ->
    @Composable { m: Modifier, scale: ContentScale ->
      // Media headers go with every cover request.
      val ctx = LocalContext.current
      // The URL goes through media.absolute, and each media header is copied with set, so a name
      // listed twice keeps only its last value.
      AsyncImage(model = ImageRequest.Builder(ctx).data(media.absolute(c.url))
        .httpHeaders(NetworkHeaders.Builder().apply { media.headers.forEach { (name, value) -> set(name, value) } }.build())
        .build(),
        contentDescription = null, modifier = m, contentScale = scale)
    }
  }

  // With no cover, behind is null and the stage has no backdrop; otherwise the cover is cropped to
  // fill and drawn at 20% opacity.
  Page(stage = true, behind = if (cover != null) { { cover(Modifier.fillMaxSize().alpha(0.2f), ContentScale.Crop) } } else null) {
    // ── The stage, with the cover behind it. ──
    Box(Modifier.fillMaxWidth()) {
      // ── Category card in the top corner. ──
      Box(Modifier.align(Alignment.TopEnd).padding(top = 5.dp, start = 10.dp, end = 10.dp)) {
        // Capped at 260dp so a long title cannot push into the centred headline.
        if (coverVisible) ScenePlateFor(card, state.settings.calendar, Modifier.widthIn(max = 260.dp))
      }

      Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
        // The small line above the name switches to the no-winner wording only in the
        // stolenByNobody case, even if winner is non-null.
        Text(stringResource(if (stolenByNobody) R.string.round_no_winner else R.string.winner),
          style = kbText(KbType.lg), color = k.onStage2)
        Spacer(Modifier.height(10.dp))
        // nameOf gives a dash for an id no longer in the room, so a departed winner still shows
        // something.
        Text(winner?.let { nameOf(state, it) } ?: stringResource(R.string.reveal_nobody),
          style = kbText(60.sp), color = k.goldInk, fontWeight = FontWeight.ExtraBold)
        // Shown only when the stealer has a correct steal of their own, which is exactly the
        // negation of stolenByNobody for a Stolen outcome.
        if (outcome is RoundOutcome.Stolen && !stolenByNobody) {
          // The stealer first, then every other correct steal, joined by the separator.
          val names = listOf(nameOf(state, outcome.playerId)) + correctSteals.filter { it.playerId != outcome.playerId }.map { nameOf(state, it.playerId) }
          // Puts sep between neighbours with none before the first name. For [A, B, C] this gives
          // A, sep, B, sep, C; there is no special word before the last name.
          val list = names.foldIndexed("") { i, acc, n -> acc + (if (i == 0) "" else sep) + n }
          // With no other correct steals the plain quote is shown. Otherwise the "and" form takes the
          // conjunction and the joined list, with a separate string for right-to-left layouts.
          val label = if (names.size == 1) stringResource(R.string.r_steal_quote)
            else stringResource(if (LocalLayoutDirection.current == LayoutDirection.Rtl) R.string.r_steal_quote_and_rtl else R.string.r_steal_quote_and, and, list)
          // The steal line uses the bad colour, marking that the card left the active player.
          Text(label, style = kbText(KbType.md), color = k.bad)
        }
      }
    }

    // ── Action dock: the card, the guesses and the actions, under the stage. ──
    RevealPage(
      state, revealed, outcome, digits, k, card,
      // A card the host overrode to a player is handed to them.
      handed = revealed.overridden && winner != null,
      playerId = winner, tubeMode = video, language = lang, separator = sep,
      answers = correctSteals, lastSeparator = and, poster = cover, busy = pending, onCommand = send,
      onBoard = onBoard, focusRequester = requester, onBackToWinner = onBackToWinner, overlayState = showOverride,
    )
  }

  // ── Correction sheet. ──
  if (showOverride.value) {
    // onClose clears showOverride, which removes the sheet from composition. Its remembered pick
    // and toggles are discarded with it, so reopening the sheet starts again from the judged
    // winner. The same state object is handed to RevealPage as overlayState.
    OverrideSheet(state, revealed, onClose = { showOverride.value = false }, send = send)
  }
  // The same requester is passed to RevealPage as focusRequester, so initial focus lands on
  // whatever RevealPage attaches it to.
  AutoFocus(requester)
}

/**
 * Falls back to an em dash when the id matches no player, so labels never show a raw id.
 */
fun nameOf(state: HostState, id: String): String = state.player(id)?.name ?: "\u2014"
/** Position of a player in the room's player list, 0 when the player is absent. */
fun indexOf(state: HostState, id: String): Int = state.players.indexOfFirst { it.id == id }.coerceAtLeast(0)

// First beat: how the active player's placement went.
@Composable
internal fun beat1Line(
    rv: ViewRound.Revealed,
    compact: Boolean,
    c: KbColors,
    st: HostState,
) {
    // The name is looked up once and shared by all three wordings.
    val name = nameOf(st, rv.activePlayerId)
    // Checks run in order: no placement first, then a correct one; anything else is treated as
    // wrong.
    val text = when {
        rv.placement == null -> stringResource(R.string.beat1_none, name)
        rv.placement.correct -> stringResource(R.string.beat1_right, name)
        else -> stringResource(R.string.beat1_wrong, name)
    }
    // In compact mode the smaller type keeps the beat on a single line.
    T(text, if (compact) KbType.sm else KbType.md, FontWeight.ExtraBold, c.onStage)
}

// Second beat: who else guessed it, and who took the card if it was stolen.
@Composable
internal fun beat2Line(
    answers: List<JudgedAnswer>,
    separator: String,
    lastSeparator: String,
    outcome: RoundOutcome,
    compact: Boolean,
    c: KbColors,
    st: HostState,
) {
    // Joined before the when so every branch can use it. With no answers the joined string is
    // built but not used.
    val names = joinNames(answers.map { nameOf(st, it.playerId) }, separator, lastSeparator)
    // Size 1 is tested before Stolen, so a single correct answer uses beat2_one even on a stolen
    // round. Example: answers [A, B] with the round Stolen by A gives beat2_many_winner with the
    // joined names and A as the taker.
    val text = when {
        answers.isEmpty() -> stringResource(R.string.beat2_none)
        answers.size == 1 -> stringResource(R.string.beat2_one, names)
        outcome is RoundOutcome.Stolen ->
            stringResource(R.string.beat2_many_winner, names, nameOf(st, outcome.playerId))
        else -> stringResource(R.string.beat2_many, names)
    }
    T(text, if (compact) KbType.sm else KbType.md, FontWeight.ExtraBold, c.onStage)
}

/**
 * Fills the rest of the column: a button row, a heading, then the answer grid. The grid takes
 * weight(1f) so it gets all leftover height and scrolls inside it.
 */
@Composable
internal fun ColumnScope.revealPanel(
    outcome: RoundOutcome,
    rv: ViewRound.Revealed,
    st: HostState,
    onBoard: () -> Unit,
    onBackToWinner: (() -> Unit)?,
    boardFocus: FocusRequester,
) {
    // Board and, when offered, Back-to-winner sit side by side at the top of the panel.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // boardFocus is attached here, so the caller can move focus to the Board button.
        KbButton(stringResource(R.string.board), onBoard, modifier = Modifier.focusRequester(boardFocus))
        if (onBackToWinner != null) {
            KbButton(stringResource(R.string.back_to_winner), onBackToWinner)
        }
    }
    Gap(8.dp)
    T(stringResource(R.string.guesses), KbType.md, FontWeight.Black)
    Gap(6.dp)
    // Null unless the outcome is Stolen; each row uses it to tell whether it belongs to the
    // stealer.
    val stolenBy = (outcome as? RoundOutcome.Stolen)?.playerId
    // More than 6 answers tightens the row spacing; more than 10 splits them into two columns.
    val n = rv.answers.size
    // Example: 6 answers keeps 6dp gaps in one column; 7 gives 3dp gaps; 11 gives 3dp gaps across
    // two columns.
    val dense = n > 6
    val columns = if (n > 10) 2 else 1
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(if (dense) 3.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Lazy grid keys must be unique, so a player may appear at most once in rv.answers. The
        // row is built from the whole list and then called with this item scope and the index.
        itemsIndexed(rv.answers, key = { _, a -> a.playerId }) { i, _ ->
            RevealScreenIndexedItem(rv.answers, rv, st, stolenBy, dense)(this, i)
        }
    }
}

// Numbered step row: a round gold badge with the step number, then the content.
@Composable
internal fun Beat(n: Int, compact: Boolean = false, content: @Composable () -> Unit) {
    // The panel and badge colours come from the theme local rather than a parameter.
    val kb = LocalKb.current
    val digits = LocalDigits.current
    Row(
        Modifier.fillMaxWidth().background(kb.stPanel, RoundedCornerShape(KbSpace.rLg))
            .padding(if (compact) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        verticalAlignment = if (compact) Alignment.CenterVertically else Alignment.Top,
    ) {
        // RoundedCornerShape(50) is 50 percent of each side, which makes the square badge a
        // circle.
        Box(
            Modifier.size(if (compact) 22.dp else 26.dp).background(kb.gold500, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) { T(n.fmt(digits), KbType.sm, FontWeight.Black, kb.cardInk) }
        // weight(1f) gives the content all the width left after the badge and the spacing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) { content() }
    }
}

/**
 * A small rounded label on the second surface colour with tight padding.
 */
@Composable
private fun HotkeyChip(label: String) {
    val kb = LocalKb.current
    // Horizontal padding is larger than vertical so short labels read as a pill.
    Box(
        Modifier.background(kb.surface2, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) { T(label, 11.sp, FontWeight.Black, kb.text2) }
}

// One row of a judged answer on the reveal screen.
@Composable
internal fun GuessRow(
    index: Int,
    answer: JudgedAnswer,
    revealed: ViewRound.Revealed,
    state: HostState,
    win: Boolean,
    avatar: Int,
    compact: Boolean,
) {
    // Theme, digits and language are read here because the row formats numbers and localises names
    // itself.
    val colors = LocalKb.current
    val digits = LocalDigits.current
    val lang = LocalLang.current
    val sep = stringResource(R.string.sep)
    val shape = RoundedCornerShape(KbSpace.rMd)

    // Non-winning rows get a 0dp border in the surface colour, so every row has the same modifier
    // chain and only the winning row shows a 3dp selection outline.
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
        // Shows 1-based numbers, but an automatic pass shows a dash instead of a position.
        T(
            if (answer is JudgedAnswer.Pass && answer.auto) "–" else (index + 1).fmt(digits),
            KbType.sm,
            FontWeight.Black,
            colors.text2,
        )
        // avatar is an index picked by the caller, not a player id.
        Avatar(avatar, if (compact) 18.dp else 26.dp)
        // Name + the guess, per-word colored against the card.
        Column(modifier = Modifier.weight(1f)) {
            val player = state.player(answer.playerId)
            // One line only, so long names are cut instead of pushing the guess down.
            T(player?.name ?: "—", if (compact) KbType.xs else KbType.md, FontWeight.Black, maxLines = 1)
            when (answer) {
                is JudgedAnswer.Pass -> {
                    // In compact rows this label moves to the right-hand end instead, as handled
                    // after the column.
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
                    // Takes whichever of the two name ids are set and looks each up in
                    // revealed.names; ids with no entry are dropped. When missing is present, each
                    // word is right if its id is among the card's nameIds. Otherwise every word
                    // takes the answer's overall nameOk. Example: nameOk false and no missing list
                    // marks both words wrong.
                    val words =
                        listOfNotNull(answer.nameId, answer.nameId2).mapNotNull { id ->
                            revealed.names[id]?.let {
                                localName(lang, it.fa, it.en) to
                                    (if (hasMissing) id in revealed.card.nameIds else answer.nameOk)
                            }
                        }
                    // The names and the year share one row, and each name takes an equal share of
                    // the width before the year.
                    Row(verticalAlignment = Alignment.Top) {
                        // Names are left out when there are more than 10 answers, which is also
                        // when the grid uses two columns; only the year remains.
                        if (revealed.answers.size <= 10) {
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
                        // The year is coloured on its own by yearOk, independent of the names.
                        T(
                            answer.year.fmt(digits),
                            KbType.sm,
                            FontWeight.Black,
                            if (answer.yearOk) colors.text else colors.bad,
                        )
                    }
                    // Compact rows skip the reason line to save height.
                    if (!compact) {
                        // Why the guess was judged wrong, if there is a reason to show.
                        guessWhy(answer, revealed.card.deck)?.let {
                            T(it, KbType.xs, FontWeight.Bold, colors.bad, maxLines = 1)
                        }
                    }
                }
            }
        }
        // Pass rows never get a check or cross icon.
        if (answer is JudgedAnswer.Pass) {
            // In compact rows the pass label sits here; with many answers it shrinks to a dash.
            if (compact) {
                // With more than 10 answers only a dash fits; otherwise the pass label is shown.
                T(
                    if (revealed.answers.size > 10) "–" else stringResource(R.string.guess_pass),
                    KbType.xs,
                    FontWeight.Bold,
                    colors.text2,
                )
            }
        } else {
            // Every non-pass answer gets exactly one icon, tinted ok or bad from answer.correct.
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

/**
 * Explains a failed steal: lists the parts of the answer that were missing,
 * plus the year when it was wrong. Returns null when there is nothing to say.
 */
@Composable
private fun guessWhy(steal: JudgedAnswer.Steal, deck: String): String? {
    // With no missing list there is nothing to explain, even if the year was wrong.
    val missing = steal.missing ?: return null
    // A correct steal needs no explanation, whatever its missing list holds.
    if (steal.correct) return null
    // Only the exact deck name scenes switches the labels.
    val isScenes = deck == "scenes"
    // Example for the scenes deck: missing [artist, title] maps to [director, production]. Outside
    // scenes the same list maps to [artist, title]. Any value other than artist or production
    // counts as production in scenes and as title elsewhere.
    val labels = missing.map {
        when {
            it == "artist" -> if (isScenes) R.string.part_director else R.string.part_artist
            it == "production" -> R.string.part_production
            isScenes -> R.string.part_production
            else -> R.string.part_title
        }
    }
    // The year part is appended last, only when yearOk is false.
    val parts = labels.map { stringResource(it) } + if (steal.yearOk) emptyList() else listOf(stringResource(R.string.part_year))
    // Empty only when missing is an empty list and the year was right. Parts are joined by the and
    // string alone, with no separator, so three parts give part, and, part, and, part.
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
    // Theme colours are read once for the title and reason text.
    val kb = LocalKb.current
    // Starts on the judged winner, or "discard" when the outcome has no winner.
    var pick by remember { mutableStateOf(round.outcome.winner ?: "discard") }
    // Player ids whose failed steals the host has chosen to accept; it starts empty each time the
    // sheet opens.
    var stolen by remember { mutableStateOf(emptySet<String>()) }
    // Only steals judged wrong are offered; correct steals and passes never appear here.
    val failedSteals = round.answers.filterIsInstance<JudgedAnswer.Steal>().filter { !it.correct }
    // Sheet receives onClose as well, so dismissing the sheet ends the same way as confirming.
    Sheet(onClose, 560.dp) {
        Text(
            text = stringResource(R.string.override_title),
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            color = kb.text,
        )
        // Who takes the round; "discard" voids it.
        (state.players.map { it.id } + "discard").forEach { ref ->
            KbButton(
                text = if (ref == "discard") stringResource(R.string.discard) else nameOf(state, ref),
                kind = if (pick == ref) Kind.Primary else Kind.Quiet,
                onClick = { pick = ref },
            )
        }
        // Failed steals the host may still count as correct.
        failedSteals.forEach { steal ->
            val playerId = steal.playerId
            // Pressing the button adds the player to the set or removes them, and Kind shows the
            // current choice.
            KbButton(
                text = stringResource(R.string.steal_for, nameOf(state, playerId)),
                kind = if (playerId in stolen) Kind.Primary else Kind.Quiet,
                onClick = { stolen = if (playerId in stolen) stolen - playerId else stolen + playerId },
            )
            // The reason is the same text the guess rows show, so the host can see what the judge
            // objected to.
            guessWhy(steal, round.card.deck)?.let {
                Text(text = it, fontSize = 14.sp, color = kb.text2)
            }
        }
        // Sends first and then closes. Example: pick p2 and accepted {p3} sends cardTo p2 with
        // [p3]; no accepted players sends null; a discard choice sends the literal discard as
        // cardTo.
        KbButton(
            text = stringResource(R.string.confirm),
            kind = Kind.Primary,
            onClick = {
                send(Command.Override(cardTo = pick, acceptGuessesFrom = stolen.toList().ifEmpty { null }))
                onClose()
            },
        )
    }
}

/**
 * Body of the host's override sheet: who took the answer (or discard it),
 * and which of the steals to accept.
 */
@Composable
private fun OverrideSheetBody(
        c: KbColors,
        s: HostState,
        revealed: ViewRound.Revealed,
        pendingSteals: List<JudgedAnswer.Steal>,
        overrideText: MutableState<String>,
        overrideSelectedIds: MutableState<Set<String>>,
        onOverride: (String) -> Unit,
        onClose: () -> Unit,
) {
    // The body fills a sheet: the owner choice, then optional steal toggles, then save and cancel.
    T(stringResource(R.string.override), size = KbType.xl, weight = FontWeight.Black)
    Gap(8.dp)
    T(
            stringResource(R.string.override_who),
            size = KbType.md,
            weight = FontWeight.ExtraBold,
            color = c.text2,
    )
    Gap(6.dp)
    // One option per player, keyed by id, with the active player's label getting the their-turn
    // suffix. A discard entry is always last.
    val owner =
            s.players.map { p ->
                p.id to (p.name + if (p.id == revealed.activePlayerId) " " + stringResource(R.string.override_their_turn) else "")
            } + ("discard" to stringResource(R.string.override_discard))
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The choice is stored in overrideText as an id or discard, four options per row.
        Segments(options = owner, selected = overrideText.value, onSelect = { overrideText.value = it }, perRow = 4)
    }
    // With no pending steals the heading and chips are left out entirely.
    if (pendingSteals.isNotEmpty()) {
        Gap(10.dp)
        T(
                stringResource(R.string.override_accept),
                size = KbType.md,
                weight = FontWeight.ExtraBold,
                color = c.text2,
        )
        Gap(6.dp)
        // A wrapping grid of four per row, not one long row.
        Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
        ) {
            // Example: 6 steals give a row of 4 and a row of 2.
            pendingSteals.chunked(4).forEach { chunk ->
                Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                ) {
                    chunk.forEach { stl ->
                        val on = stl.playerId in overrideSelectedIds.value
                        // One shape is shared by focus, background and border so they line up.
                        val shape = RoundedCornerShape(KbSpace.rMd)
                        // The click uses on as read during this composition. The new set replaces
                        // the old, which triggers recomposition and refreshes on.
                        Box(
                                Modifier.tvFocusable(shape = shape) {
                                            overrideSelectedIds.value =
                                                    if (on) overrideSelectedIds.value - stl.playerId
                                                    else overrideSelectedIds.value + stl.playerId
                                        }
                                        .background(if (on) c.okBg else c.surfaceSunk, shape)
                                        .border(1.5.dp, if (on) c.ok else c.ctlEdge, shape)
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                contentAlignment = Alignment.TopStart,
                        ) {
                            // A selected chip gets a check mark prefix on top of its ok colours.
                            T(
                                    (if (on) "✓ " else "") + (s.player(stl.playerId)?.name ?: "—"),
                                    size = KbType.sm,
                                    weight = FontWeight.ExtraBold,
                            )
                        }
                    }
                }
            }
        }
    }
    Gap(14.dp)
    Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
    ) {
        // Save hands the encoded choice to onOverride and then closes.
        KbButton(
                stringResource(R.string.override_save),
                onClick = { saveOverride(overrideText, overrideSelectedIds, onOverride, onClose) },
                kind = Kind.Primary,
                small = true,
        )
        // Cancel only closes; nothing is sent.
        KbButton(stringResource(R.string.cancel), onClick = onClose, small = true)
    }
}

/** Commit the override and close the dialog. */
private fun saveOverride(
    overrideText: MutableState<String>,
    overrideSelectedIds: MutableState<Set<String>>,
    onOverride: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Accepted steals take priority over the owner choice.
    val takers = overrideSelectedIds.value
    // Example: takers {p3, p4} give p3 and p4 joined by a comma, whatever owner was picked. No
    // takers and discard give dead. Otherwise the chosen player id is sent.
    val result = when {
        takers.isNotEmpty() -> takers.joinToString(",")
        overrideText.value == "discard" -> "dead"
        else -> overrideText.value
    }
    // The result is reported before the close, so the caller receives it while the sheet is still
    // open.
    onOverride(result)
    onClose()
}

// Adds or removes the steal's player from the selected set.
private fun overrideSheetStealToggle(
    checked: Boolean,
    steal: JudgedAnswer.Steal,
    selected: MutableState<Set<String>>,
) {
    // checked means the player is already selected, so pressing removes them.
    selected.value =
        if (checked) selected.value - steal.playerId
        else selected.value + steal.playerId
}

// Sends the override (an empty selection goes as null) and closes the sheet.
private fun overrideSheetSubmit(
    onSubmit: (Command.Override) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    selected: MutableState<Set<String>>,
) {
    // Positional arguments: the name state goes first and the selection second, with an empty set
    // sent as null.
    onSubmit(Command.Override(name.value, selected.value.toList().ifEmpty { null }))
    onDismiss()
}

/** صفحهٔ جدول امتیازات. [onClose] بازگشت. */
@Composable
fun ScoreboardScreen(state: HostState, onClose: () -> Unit) {
    // Reads theme and digits once; target is the card goal shown in the heading.
    val colors = LocalKb.current
    val digits = LocalDigits.current
    val target = state.settings.targetCards
    val closeFocus = remember { FocusRequester() }
    // The system Back key closes the board, the same as the on-screen button.
    BackHandler(onBack = onClose)
    Page(true) {
        // Shows the current round number, or 0 when there is no round.
        HostBar(state) {
            T(
                stringResource(R.string.board_after, (state.round?.number ?: 0).fmt(digits)),
                KbType.md, FontWeight.Black, colors.onStage,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            T(
                stringResource(R.string.board_goal, target.fmt(digits)),
                KbType.lg, FontWeight.Black, colors.onStage,
                Modifier.weight(1f),
            )
            // closeFocus makes Back the initial focus through AutoFocus at the end.
            KbButton(stringResource(R.string.back), onClose, modifier = Modifier.focusRequester(closeFocus))
        }
        Gap(10.dp)

        // Example: 8 players stay in one column; 9 switch to two columns with tighter spacing.
        val compact = state.players.size > 8
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (compact) 2 else 1),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ranked yields player and rank pairs, and the player id is used as the grid key.
            val players = ranked(state.players)
            items(
                players,
                key = { it.first.id },
            ) { (p, rank) ->
                val leader = rank == 1 && p.cardsCount > 0
                val shape = RoundedCornerShape(7.dp)
                Row(
                    Modifier.fillMaxWidth()
                        .clip(shape)
                        .background(if (leader) colors.gold400.copy(alpha = 0.2f) else colors.surface)
                        .border(1.dp, colors.line, shape)
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A fixed 48dp width keeps the names aligned whatever the digit style.
                    Text(
                        "#${rank.fmt(digits)}",
                        modifier = Modifier.width(48.dp),
                        style = kbText(KbType.sm),
                        fontWeight = FontWeight.Bold,
                        color = colors.text2,
                    )
                    // Disconnected players are dimmed and also get the left label at the end of
                    // the row.
                    Text(
                        p.name,
                        modifier = Modifier.weight(1f),
                        style = kbText(KbType.md),
                        fontWeight = FontWeight.ExtraBold,
                        color = if (p.connected) colors.text else colors.text2,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Cards then captured, in a fixed 180dp end-aligned column so the numbers line
                    // up across rows.
                    Text(
                        "${stringResource(R.string.board_card, p.cardsCount.fmt(digits))} / ${stringResource(R.string.board_cap, p.captured.fmt(digits))}",
                        modifier = Modifier.width(180.dp),
                        style = kbText(KbType.md),
                        fontWeight = FontWeight.Black,
                        color = colors.text,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                    )
                    if (!p.connected) Text(
                        stringResource(R.string.board_left),
                        style = kbText(KbType.sm),
                        fontWeight = FontWeight.ExtraBold,
                        color = colors.text2,
                    )
                }
            }
        }
    }
    // Focus goes to the Back button.
    AutoFocus(closeFocus)
}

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
    // Theme, digits and the and word are read once for the whole screen.
    val colors = LocalKb.current
    val digits = LocalDigits.current
    val and = stringResource(R.string.and)
    val result = state.result
    // Ids with no matching player are dropped; with no result the list is empty and the row below
    // shows nothing.
    val winners = (result?.winnerIds ?: emptyList()).mapNotNull { state.player(it) }
    val replayFocus = remember { FocusRequester() }
    // Fireworks play behind the page until fireworksStopped is true.
    Page(stage = true, behind = { Fireworks(stopped = fireworksStopped) }) {
        HostBar(state) {
            T(stringResource(R.string.win_end), KbType.md, FontWeight.Black, colors.onStage)
        }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.reveal_winner),
                color = colors.ok, fontSize = 24.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Names are separated only by the and word. Example: three winners show A and B
                // and C.
                winners.forEachIndexed { idx, p ->
                    if (idx > 0) Text("  $and  ", color = colors.onStage.copy(alpha = 0.7f), fontSize = 26.sp)
                    // The avatar index is the winner's position in state.players.
                    PlayerChip(p, state.players.indexOf(p))
                }
            }
            Spacer(Modifier.height(10.dp))
            // Uses the first winner's card count, or 0 when there is no winner.
            Text(
                stringResource(R.string.reveal_with_points, (winners.firstOrNull()?.cardsCount ?: 0).fmt(digits)),
                color = colors.onStage, fontSize = 26.sp
            )
            Spacer(Modifier.height(16.dp))
            // Standings appear only once the game has a result.
            if (result != null) FinalScores(state)
            Spacer(Modifier.height(20.dp))
            Row {
                // The buttons are disabled while a command is pending, so no second command can
                // be sent before the state updates. Replay shows the last reveal again through the
                // local toggle.
                Button(
                    onClick = { onShowReveal() },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.gold400, contentColor = colors.cardInk),
                    shape = RoundedCornerShape(12.dp),
                    enabled = !pending
                ) { Text("↻  ${stringResource(R.string.reveal_replay)}", modifier = Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
                Spacer(Modifier.width(16.dp))
                // replayFocus sits on the New game button, so that button, not replay, gets
                // initial focus.
                Button(
                    onClick = { onNewGame() },
                    modifier = Modifier.focusRequester(replayFocus),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.ok, contentColor = colors.cardInk),
                    shape = RoundedCornerShape(12.dp),
                    enabled = !pending
                ) { Text(stringResource(R.string.new_game), modifier = Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
                Spacer(Modifier.width(16.dp))
                // Play again keeps the room and its players and goes back to the lobby.
                Button(
                    onClick = { send(Command.PlayAgain) },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.hot, contentColor = colors.onHot),
                    shape = RoundedCornerShape(12.dp),
                    enabled = !pending
                ) { Text(stringResource(R.string.win_again), modifier = Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
            }
        }
    }
    // Initial focus goes to New game.
    AutoFocus(replayFocus)
}

/** A winner: avatar and name. */
@Composable
private fun PlayerChip(p: PlayerSummary, index: Int) {
    // A winner chip with a 38dp avatar and the name in gold.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Avatar(index, 38.dp)
        // Limited to one line so the row of winners stays a single line.
        T(p.name, KbType.xl, FontWeight.Black, LocalKb.current.goldInk, maxLines = 1)
    }
}

/** Final standings: the players ranked by cards, one scoreboard row each. */
@Composable
private fun ColumnScope.FinalScores(state: HostState) {
    // ranked decides the order; compact switches at more than 8 players, as on the scoreboard.
    val rows = ranked(state.players)
    val compact = rows.size > 8
    // Builds the row renderer once; the grid calls it with each item scope and index.
    val row = ScoreboardItemContent(rows, LocalKb.current, compact, LocalDigits.current, state, state.settings.targetCards)
    // fill = false lets the grid take less than its share of height when there are few rows. Its
    // width is capped at 720dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (compact) 2 else 1),
        modifier = Modifier.weight(1f, fill = false).widthIn(max = 720.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keyed by player id, so rows keep their identity if the ranking changes order.
        items(rows.size, key = { rows[it].first.id }) { row(this, it) }
    }
}

// محتوای صفحهٔ برنده: خلاصهٔ برنده(ها) و اقدام بعدی در یک ستون، جدول رده‌بندی در ستون دیگر.
@Composable
private fun winnerScreenContent(
    state: HostState,
    c: KbColors,
    winners: List<PlayerSummary>,
    andWord: String,
    orWord: String,
    liveResult: GameResult?,
    locale: Digits,
    onLastCard: () -> Unit,
    busy: Boolean,
    focus: FocusRequester,
    onCommand: (Command) -> Unit,
    onEndGame: () -> Unit,
) {
        // نوار هاست
        HostBar(state) {
            // The bar reuses the end-of-game title shown on the winner screen.
            T(stringResource(R.string.win_end), size = KbType.md, weight = FontWeight.Black, color = c.onStage)
        }
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(KbSpace.s6),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights 1.3 to 1 give this column about 57 percent of the width left after spacing,
            // and the ranking panel the rest.
            Column(
                Modifier.weight(1.3f).fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The medal is decorative, so it has no content description.
                Image(
                    painter = painterResource(R.drawable.medal),
                    contentDescription = null,
                    modifier = Modifier.size(76.dp),
                )
                Gap(8.dp)

                // آواتار برنده(ها)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each avatar index is the winner's position in state.players.
                    winners.forEach { p ->
                        val idx = state.players.indexOf(p)
                        Avatar(idx, 38.dp)
                    }
                }
                Gap(6.dp)

                // نام برنده(ها) — تک یا تساوی
                val winId = if (winners.size > 1) R.string.win_tie else R.string.win_won
                // With more than one winner, names are joined by joinNames with andWord as the
                // separator and orWord as the last separator. With one winner that name is used,
                // or a dash when the list is empty.
                val winArgs = if (winners.size > 1) joinNames(winners.map { it.name }, andWord, orWord) else (winners.firstOrNull()?.name ?: "—")
                // A single line at hero size; long tie lists are cut off.
                T(stringResource(winId, winArgs), size = KbType.hero, weight = FontWeight.Black, color = c.goldInk, maxLines = 1)

                // علت پایان: تمام‌شدن دسته (deckExhausted) یا رسیدن به هدف کارت‌ها.
                val top = winners.firstOrNull()
                // Uses the first winner's cards; 0 when there is no winner.
                val topCards = top?.cardsCount ?: 0
                // Only the reason deckExhausted gives the deck-out line; any other reason, or no
                // result, gives the target line with the card goal.
                val endLine = if (liveResult?.reason == "deckExhausted")
                    stringResource(R.string.win_deck_out, topCards.fmt(locale))
                else
                    stringResource(R.string.win_target, topCards.fmt(locale), state.settings.targetCards.fmt(locale))
                T(endLine, size = KbType.lg, weight = FontWeight.Bold, color = c.onStage)
                // The plural form is chosen by the round count, 0 when there is no round.
                val rounds = state.round?.number ?: 0
                T(
                    pluralStringResource(R.plurals.win_rounds, rounds, (state.round?.number ?: 0).fmt(locale)),
                    size = KbType.md, weight = FontWeight.Bold, color = c.onStage2,
                )

                Gap(16.dp)

                // اقدام بعدی: بازی دوباره یا بازی تازه.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Play again takes initial focus and is disabled while busy; the new-game
                    // button stays enabled.
                    KbButton(stringResource(R.string.win_again), { onCommand(Command.PlayAgain) }, modifier = Modifier.focusRequester(focus), kind = Kind.Hot, enabled = !busy, big = true)
                    KbButton(stringResource(R.string.win_new), onEndGame, big = true)
                }
                // دکمهٔ آخرین کارت فقط وقتی دست آشکار شده است.
                if (state.round is ViewRound.Revealed) {
                    Gap(8.dp)
                    // Appears only when the current round is a Revealed one.
                    KbButton(stringResource(R.string.win_last_card), onLastCard, kind = Kind.Ghost)
                }
                // A small note under the actions in the second stage colour.
                T(stringResource(R.string.leader_phone), size = KbType.xs, color = c.onStage2, weight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }

            // رنک‌لیست کامل
            Panel(Modifier.weight(1f).fillMaxHeight(), color = c.stPanel) {
                // More than 8 players switch the ranking to two columns.
                val many = state.players.size > 8
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (many) 2 else 1),
                    verticalArrangement = Arrangement.spacedBy(if (many) 4.dp else 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The ranking is computed inside the grid builder and used for both the items
                    // and the lead check.
                    val rankedPlayers = ranked(state.players)
                    // Only the top row is highlighted, and only when a second player exists and
                    // ranks below 1. Example: ranks [1, 2] highlight the first row; [1, 1, 3]
                    // highlight none; a lone player is not highlighted.
                    items(rankedPlayers, key = { it.first.id }) { (p, r) ->
                        val lead = r == 1 && rankedPlayers.size > 1 && rankedPlayers[1].second > r
                        // Index in state.players, not the ranked position, feeds Avatar; indexOf
                        // gives -1 when p is not in that list.
                        val idx = state.players.indexOf(p)
                        // Colors pick the leader first, then the plain card.
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (lead) c.gold400.copy(alpha = 0.2f) else c.surface)
                                .border(2.dp, if (lead) c.gold400 else c.line, RoundedCornerShape(10.dp))
                                .padding(horizontal = 10.dp, vertical = if (many) 6.dp else 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Rank 1 uses lb_first and every other rank uses lb_second, each
                            // formatted with the rank.
                            T(stringResource(if (r == 1) R.string.lb_first else R.string.lb_second, r.fmt(locale)), size = KbType.xs, weight = FontWeight.Black, color = c.onStage2, modifier = Modifier.width(28.dp))
                            // Padding on the wrapping box keeps the gap between avatar and name.
                            Box(Modifier.padding(end = 8.dp)) { Avatar(idx, 28.dp) }
                            // The name takes the remaining width and is cut to one line.
                            T(p.name, size = KbType.md, weight = FontWeight.Black, color = c.onStage, maxLines = 1, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
}

// Builds the scene plate (kind, title, directors and year) for a card.
@Composable
internal fun ScenePlateFor(card: Card, calendar: String, modifier: Modifier) {
    // Digits, language and separator are resolved here because the plate formats its own text.
    val digits = LocalDigits.current
    val lang = LocalLang.current
    val sep = stringResource(R.string.sep)
    // The main title is picked by language from the two card titles.
    val title = localName(lang, card.titleFa, card.titleEn)
    // Only movie and series produce a kind label; any other category leaves it null.
    val kind = when (card.category) {
        "movie" -> stringResource(R.string.kind_movie)
        "series" -> stringResource(R.string.kind_series)
        else -> null
    }
    // The icon follows the same two categories and is null otherwise.
    val icon = when (card.category) {
        "movie" -> R.drawable.icon_film
        "series" -> R.drawable.icon_tv
        else -> null
    }
    // The title in the other language, shown only when it differs from the main one.
    val altTitle = (if (lang == "fa") card.titleEn else card.titleFa)
        .takeUnless { it.isBlank() || it == title }
    // The director label is passed to ScenePlate along with the names.
    val directorLabel = stringResource(R.string.director_label)
    // Remembered per language, so the lambda is rebuilt only when lang changes.
    val artistName = remember(lang) { { artist: CardArtist -> localName(lang, artist.fa, artist.en) } }
    // Directors are joined with the separator; no directors gives a blank string, which becomes
    // null below.
    val directors = card.directors.joinToString(sep, transform = artistName)
    // Arguments are positional: kind, icon, title, alternate title, director label, directors, the
    // year in the chosen calendar, the optional Gregorian year, three colours, then the modifier.
    ScenePlate(
        kind,
        icon,
        title,
        altTitle,
        directorLabel,
        directors.ifBlank { null },
        card.year(calendar).fmt(digits),
        // Non-Gregorian calendars also show the Gregorian year when it is known.
        if (calendar != "gregorian" && card.yearGregorian > 0) card.yearGregorian.fmt(digits) else null,
        Color(0xFFF3E7CF),
        Color(0xFF2A1A14),
        Color(0xFF8A5A1E),
        modifier,
    )
}
