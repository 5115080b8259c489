/*
 * Provides D-pad focusable buttons and pick-one option rows, coloured from the values read from
 * LocalKb.current. tvFocusable is the shared modifier: it owns an interaction source, reads focus
 * from it, and scales and rings the element. KbButton and Segments both put their own fill, border
 * and padding after it in the modifier chain. KbButton picks a colour set from its enabled state
 * and kind, then lays out an optional icon and text. Segments splits options into rows and reports
 * the chosen value through onSelect without storing the selection itself.
 */
package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.kbText
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb

/**
 * D-pad reachability + focus feedback, shared by every clickable surface.
 * Slight scale-up and a focus-colored ring while focused; no ripple
 * indication (indication = null).
 */
@Composable
fun Modifier.tvFocusable(
    shape: Shape,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    val kb = LocalKb.current
    // remember keeps one interaction source across recompositions. The same source is passed to
    // clickable, so the focus events from that clickable are the ones collected below.
    val source = remember { MutableInteractionSource() }
    // Focus is read as State, so gaining or losing focus recomposes and swaps the scale and ring
    // values.
    val focused by source.collectIsFocusedAsState()
    // scale only changes how the rest of the chain is drawn, so the ring grows with the content
    // while the layout size stays the same.
    return this
        .scale(if (focused) 1.04f else 1f)
        .border(
            if (focused) KbSpace.focusRing else 0.dp,
            if (focused) kb.focus else Color.Transparent,
            shape,
        )
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
}

/**
 * Themed button: Hot / Primary / Quiet kinds plus a disabled (off) style.
 * Hot gets a rim in dark themes; Quiet and other kinds get an outline.
 * `icon` is a drawable resource tinted to the text color.
 */
@Composable
fun KbButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: Kind? = Kind.Quiet,
    enabled: Boolean = true,
    big: Boolean = false,
    icon: Int? = null,
    keepFocus: Boolean = false,   // disabled-but-focusable
    small: Boolean = false,       // compact size
) {
    val kb = LocalKb.current
    val pillRadius = if (big) KbSpace.rLg else KbSpace.rMd
    val shape = RoundedCornerShape(pillRadius)
    // Branch order matters: a disabled button gets the off colours whatever its kind. A null kind,
    // or any kind other than the three named, falls to else, which gives a transparent fill with
    // an outline.
    val (bg, fg, ring) = when {
        !enabled -> Triple(kb.off, kb.onOff, Color.Transparent)
        kind == Kind.Hot -> Triple(kb.hot, kb.onHot,
            if (kb.dark) kb.hotRim else Color.Transparent)
        kind == Kind.Primary -> Triple(kb.primary, kb.onPrimary, Color.Transparent)
        kind == Kind.Quiet -> Triple(kb.surfaceSunk, kb.text, kb.ctlEdge)
        else -> Triple(Color.Transparent, kb.text, kb.ctlEdge)
    }
    // With enabled=false and keepFocus=true, focusable is true, so D-pad focus can still land on
    // the button. onClickSafe then drops the click, so onClick never runs while the button is
    // disabled.
    val focusable = enabled || keepFocus
    // The lambda is keyed on enabled and onClick, so it is rebuilt when either changes and never
    // calls a stale callback.
    val onClickSafe = remember(enabled, onClick) {
        { if (enabled) onClick() }
    }
    // tvFocusable comes first so its scale and ring wrap the fill. Padding comes last so it sits
    // inside the background and border. When both big and small are set, big wins for height and
    // padding. Minimum heights are 52, 30 or 38 dp.
    val base = modifier
        .tvFocusable(shape, enabled = focusable, onClick = onClickSafe)
        .defaultMinSize(
            minHeight = if (big) 52.dp else if (small) 30.dp else 38.dp,
        )
        .background(bg, shape)
        .border(if (ring != Color.Transparent) 1.5.dp else 0.dp, ring, shape)
        .padding(
            horizontal = if (big) 22.dp else if (small) 10.dp else 14.dp,
            vertical = if (small) 4.dp else 6.dp,
        )
    Box(base, contentAlignment = Alignment.Center) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (small) 6.dp else 8.dp),
        ) {
            // The icon is tinted with fg, so it follows the disabled and kind colours just as the
            // text does.
            if (icon != null) {
                Image(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(if (big) 22.dp else if (small) 14.dp else 18.dp),
                    colorFilter = ColorFilter.tint(fg),
                )
            }
            // The type size uses the same priority as the height: big gives lg, otherwise small
            // gives xs, otherwise sm.
            BasicText(
                text = text,
                style = kbText(if (big) KbType.lg else if (small) KbType.xs else KbType.sm, FontWeight.ExtraBold, fg)
                    .copy(textAlign = TextAlign.Center),
            )
        }
    }
}

/**
 * Pick-one option rows. Selected = primary fill, others = sunk surface with
 * an outline. `perRow` wraps long rows.
 */
@Composable
fun <T> Segments(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    perRow: Int = 5,
) {
    val kb = LocalKb.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // chunked splits the options by perRow. For example, 7 options with perRow 5 give rows of
        // 5 and 2. An empty list draws an empty column, and a perRow below 1 makes chunked throw.
        options.chunked(perRow).forEach { rowOptions ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // An option is marked as selected by equality with selected. If no value matches,
                // nothing is highlighted, and duplicate matching values are all highlighted.
                rowOptions.forEach { (value, label) ->
                    val on = value == selected
                    val shape = RoundedCornerShape(KbSpace.rMd)
                    // No enabled flag is passed, so every option is always focusable. Choosing the
                    // option that is already selected still calls onSelect.
                    Box(
                        Modifier
                            .tvFocusable(shape) { onSelect(value) }
                            .background(if (on) kb.primary else kb.surfaceSunk, shape)
                            .border(if (on) 0.dp else 1.5.dp, if (on) Color.Transparent else kb.ctlEdge, shape)
                            .defaultMinSize(minWidth = 52.dp, minHeight = 34.dp)
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label colour pairs with the fill, using onPrimary on the primary
                        // fill and text on the sunk surface.
                        BasicText(label, style = kbText(KbType.sm, FontWeight.ExtraBold,
                            if (on) kb.onPrimary else kb.text))
                    }
                }
            }
        }
    }
}
