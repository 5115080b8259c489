/*
 * Builds the TV landing screen and a few input and dialog helpers that other screens use.
 * LandingBackdrop draws a looping video under a scrim that follows the layout direction. Landing
 * places two equal-weight columns over that backdrop: brand, decks and toggles on one side, and
 * the steps, start button, error and update panel on the other. It also watches for a hidden
 * Menu-key sequence. TextInput adapts BasicTextField to D-pad navigation, Sheet puts content in a
 * fixed-width dialog, and errorText and pluralCards turn codes and counts into localized strings.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.AppConfig
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.ui.components.Brand
import studio.elraria.khaterehbazi.tv.ui.components.DeckArt
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.components.Kind
import studio.elraria.khaterehbazi.tv.ui.components.Ltr
import studio.elraria.khaterehbazi.tv.ui.components.AutoFocus
import studio.elraria.khaterehbazi.tv.ui.components.BackgroundVideo
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb
import studio.elraria.khaterehbazi.tv.ui.theme.kbText
import studio.elraria.khaterehbazi.tv.update.UpdateState

/** Looping background video with a gradient scrim that darkens the text side. */
@Composable
private fun BoxScope.LandingBackdrop(dark: Boolean) {
    val kb = LocalKb.current
    BackgroundVideo(
        R.raw.landing_intro,
        R.raw.landing_hold,
        R.drawable.landing_poster,
        R.drawable.landing_still,
        Modifier.matchParentSize(),
    )
    // Scrim strength depends on the theme: dark uses 0.82 at the edge and 0.55 in the middle, and
    // light uses 0.86 and 0.62, so the light scrim lets less video through.
    val edge: Float
    val mid: Float
    if (dark) {
        edge = 0.82f; mid = 0.55f
    } else {
        edge = 0.86f; mid = 0.62f
    }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The three colors are spaced evenly, so the first half holds at the edge alpha and the second
    // half fades to the mid alpha. With the dark values, alpha is 0.82 from the start edge to the
    // centre, then drops to 0.55.
    val stops = listOf(kb.bg.copy(alpha = edge), kb.bg.copy(alpha = edge), kb.bg.copy(alpha = mid))
    // In RTL the stops are reversed, so the darker half stays on the right, where the first (text)
    // column is laid out.
    Box(Modifier.matchParentSize().background(Brush.horizontalGradient(if (rtl) stops.reversed() else stops)))
}

/** Landing explaining the premise + 3 steps, with language + theme toggles. */
@Composable
fun Landing(
    config: AppConfig,
    dark: Boolean,
    creating: Boolean,
    error: String?,
    onToggleLang: () -> Unit,
    onToggleTheme: () -> Unit,
    onServer: () -> Unit,
    onStart: () -> Unit,
    update: UpdateState = UpdateState.None,
    onUpdate: () -> Unit = {},
) {
    val kb = LocalKb.current
    val d = LocalDigits.current
    // This requester is attached to the start button and handed to AutoFocus at the end, so the
    // screen opens with that button focused.
    val startFocus = remember { FocusRequester() }
    // Counts consecutive presses of the hidden shortcut that opens the server settings.
    var serverTaps by remember { mutableIntStateOf(0) }
    Page(behind = { LandingBackdrop(dark) }) {
        Row(
            Modifier.fillMaxSize().onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown events reach here, so each press counts once. Menu is consumed,
                // which stops children from also acting on it.
                if (e.key == Key.Menu) {
                    serverTaps += 1
                    // The count resets before onServer runs, so five more presses are needed to
                    // open the settings again.
                    if (serverTaps >= 5) {
                        serverTaps = 0
                        onServer()
                    }
                    true
                } else {
                    // Any other key breaks the sequence. For example, Menu, Menu, Right, Menu
                    // leaves the count at 1. Returning false lets that key reach focused children
                    // as usual.
                    serverTaps = 0
                    false
                }
            },
            horizontalArrangement = Arrangement.spacedBy(KbSpace.s7),
            verticalAlignment = Alignment.Top,
        ) {
            // — copy —
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                Brand(stringResource(R.string.app_name), logo = 64.dp)
                Gap(14.dp)
                T(stringResource(R.string.landing_tagline), KbType.xl, FontWeight.Black)
                Gap(8.dp)
                T(stringResource(R.string.landing_sub), KbType.md, FontWeight.Bold, kb.text2)
                Gap(18.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Decks appear in the order landingDecks returns them, each as 40dp art with
                    // no focus handling of its own.
                    config.landingDecks().forEach { deck -> DeckArt(deck.art, deck.id, 40.dp) }
                }
                Gap(22.dp)
                // language + theme toggles
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KbButton(stringResource(R.string.lang_toggle), onToggleLang, kind = Kind.Ghost)
                    // The label and icon offer the opposite theme: when dark, the button shows the
                    // sun icon and the "to light" text.
                    KbButton(stringResource(if (dark) R.string.theme_to_light else R.string.theme_to_dark),
                        onToggleTheme, kind = Kind.Ghost, icon = if (dark) R.drawable.icon_sun else R.drawable.icon_moon)
                }
                // This weighted box takes all leftover height. The content above therefore sits at
                // the top and Credit is pinned to the bottom, even though the column asks for
                // centred arrangement.
                Box(Modifier.weight(1f))
                Credit()
            }
            // — premise + steps + CTA —
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                Panel(Modifier.fillMaxWidth(), color = kb.surface) {
                    T(stringResource(R.string.landing_how), KbType.lg, FontWeight.Black); Gap(10.dp)
                    listOf(R.string.landing_step1, R.string.landing_step2, R.string.landing_step3)
                        .forEachIndexed { i, step ->
                            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(34.dp).background(kb.gold500, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
                                    // The step index is zero-based, so the badges read 1, 2 and 3,
                                    // formatted through fmt with the current Digits.
                                    T((i + 1).fmt(d), KbType.md, FontWeight.Black, kb.cardInk)
                                }
                                T(stringResource(step), KbType.lg, FontWeight.ExtraBold)
                            }
                        }
                }
                Gap(18.dp)
                // While creating is true, the label changes and the button is disabled, so onStart
                // cannot fire again until the caller clears the flag.
                KbButton(stringResource(if (creating) R.string.create_creating else R.string.landing_start),
                    onStart, Modifier.fillMaxWidth().focusRequester(startFocus), Kind.Hot,
                    enabled = !creating, big = true)
                // The raw code goes through errorText, so an unrecognized code still shows the
                // generic unknown-error message.
                if (error != null) {
                    Gap(8.dp); T(errorText(error), KbType.md, FontWeight.Bold, kb.bad)
                }
                // UpdateBox appears only for a state other than None. Callers that omit update get
                // the default None and no box.
                if (update !is UpdateState.None) {
                    Gap(12.dp); UpdateBox(update, onUpdate, Modifier.fillMaxWidth())
                }
            }
        }
    }
    AutoFocus(startFocus)
}

/**
 * n both picks the plural form and is passed, formatted with the given digits, as the format
 * argument. For n = 1 in English, the "one" form is chosen.
 */
@Composable
fun pluralCards(n: Int, digits: Digits): String =
    pluralStringResource(R.plurals.cards, n, n.fmt(digits))

/** Single-line text field for D-pad: OK opens the keyboard, up/down leave the field. */
@Composable
fun TextInput(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    ltr: Boolean = false,
) {
    val kb = LocalKb.current
    var focused by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val shape = RoundedCornerShape(KbSpace.rMd)
    val focusManager = LocalFocusManager.current
    // These handlers sit on the inner text field, so they see keys before BasicTextField does.
    val fieldModifier = Modifier.fillMaxWidth()
        .onFocusChanged { focused = it.isFocused }
        .onPreviewKeyEvent { e ->
            when (e.key) {
                // Both KeyDown and KeyUp are consumed, but the keyboard is shown only on KeyUp.
                // One press opens it once, and the field never acts on the raw confirm key.
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    if (e.type == KeyEventType.KeyUp) keyboard?.show()
                    true
                }
                // Up and down are consumed, and only KeyDown hides the keyboard and moves focus.
                // This gives a way out of a single-line field. Left and right fall to the else
                // branch and still reach the field for cursor movement.
                Key.DirectionDown, Key.DirectionUp -> {
                    if (e.type == KeyEventType.KeyDown) {
                        keyboard?.hide()
                        focusManager.moveFocus(if (e.key == Key.DirectionDown) FocusDirection.Down else FocusDirection.Up)
                    }
                    true
                }
                else -> false
            }
        }
    Box(
        modifier
            .background(kb.surface, shape)
            .border(if (focused) KbSpace.focusRing else 1.5.dp, if (focused) kb.focus else kb.ctlEdge, shape)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        val style = kbText(KbType.md, FontWeight.Bold, kb.text)
        // The placeholder is drawn in the same Box under the field and only while value is empty,
        // so it disappears with the first character.
        if (value.isEmpty()) {
            T(placeholder, KbType.md, FontWeight.Bold, kb.text2)
        }
        // The field is wrapped in a lambda so the same composable can be run directly or passed to
        // Ltr. The Done action only hides the keyboard and leaves focus on the field.
        val field: @Composable () -> Unit = {
            BasicTextField(
                value,
                onValue,
                fieldModifier,
                textStyle = style,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }),
                singleLine = true,
                cursorBrush = SolidColor(kb.focus),
            )
        }
        // The ltr flag chooses between rendering the field through Ltr or calling it directly.
        if (ltr) Ltr(field) else field()
    }
}

@Composable
fun Sheet(onDismiss: () -> Unit, width: Dp = 640.dp, content: @Composable ColumnScope.() -> Unit) {
    val kb = LocalKb.current
    // Turning off the platform default width lets the Column's width, 640dp unless given, decide
    // the dialog size. Dismiss requests from the Dialog are forwarded to onDismiss.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.width(width)
                .background(kb.surface, RoundedCornerShape(KbSpace.rLg))
                .padding(horizontal = 22.dp, vertical = 16.dp)
        ) {
            // Content runs in the Column's scope, so callers can use weight and alignment against
            // the sheet's padded area.
            content()
        }
    }
}

/** Maps a server error code to its localized message. */
@Composable
fun errorText(code: String): String = stringResource(
    when (code) {
        "notAllowed" -> R.string.error_notAllowed
        "invalidRoomName" -> R.string.error_invalidRoomName
        "timeout" -> R.string.error_timeout
        "invalidTarget" -> R.string.error_invalidTarget
        "paused" -> R.string.error_paused
        "notEnoughCards" -> R.string.error_notEnoughCards
        "deckUnavailable" -> R.string.error_deckUnavailable
        "roomGone" -> R.string.room_gone
        "invalidSettings" -> R.string.error_invalidSettings
        "wrongPhase" -> R.string.error_wrongPhase
        "notEnoughPlayers" -> R.string.error_notEnoughPlayers
        "network" -> R.string.error_network
        "tooManyRooms" -> R.string.error_tooManyRooms
        else -> R.string.error_unknown
    }
)
