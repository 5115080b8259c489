/*
 * Shared Compose building blocks for the host screens: a page frame, a top bar, a text primitive,
 * a rounded panel, a vertical spacer and a credit line. Every composable here except Gap reads its
 * palette from LocalKb.current, so it follows whatever theme is provided above it. Page and Panel
 * take their content as column-scoped lambdas. HostBar takes its text as a row-scoped lambda. T is
 * the text call the others build on, as Credit does.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.ui.components.Ltr
import studio.elraria.khaterehbazi.tv.ui.components.RoomCode
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb
import studio.elraria.khaterehbazi.tv.ui.theme.kbText

/** A full-bleed page frame: background + safe paddings + optional behind layer. */
@Composable
fun Page(
    stage: Boolean = false,
    behind: (@Composable BoxScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalKb.current
    // With stage true the frame fills with the palette's stage color, otherwise with its normal
    // background color.
    Box(Modifier.fillMaxSize().background(if (stage) c.stage else c.bg)) {
        // The behind layer is drawn first and is not padded, so it fills the whole box underneath
        // the padded content column.
        behind?.invoke(this)
        Column(
            Modifier.fillMaxSize().padding(horizontal = KbSpace.safeH, vertical = KbSpace.safeV),
            content = content,
        )
    }
}

/** Host top bar: logo · text · room code. */
@Composable
fun HostBar(state: HostState?, showCode: Boolean = true, text: @Composable RowScope.() -> Unit) {
    val c = LocalKb.current
    Row(
        Modifier.fillMaxWidth().height(40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Image(painterResource(R.drawable.logo_shamseh), null, Modifier.size(30.dp))
        // The weight makes the text row take all the width left after the 30dp logo and the code
        // pill, so the pill stays pinned at the row's end.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = text)
        // The pill is left out when showCode is false or there is no state yet, such as a null
        // state before a session exists.
        if (showCode && state != null) {
            Box(Modifier.background(c.surface2, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 2.dp)) {
                RoomCode(state.sessionId, false)
            }
        }
    }
    // Faint gold divider under the bar
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp).height(2.dp).background(c.gold500.copy(alpha = 0.5f)))
}

/**
 * A null roomName falls back to a localized default formatted with the session id. The function is
 * composable only because stringResource needs composition.
 */
@Composable
fun roomTitle(state: HostState): String = state.roomName ?: stringResource(R.string.room_default, state.sessionId)

/**
 * The parameter order matters to positional callers such as Credit, which pass size, weight and
 * color in that order. Color.Unspecified means the theme's text color. The ellipsis only shows
 * when maxLines is lowered from its unlimited default.
 */
@Composable
fun T(
    text: String,
    size: TextUnit = KbType.md,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    val c = LocalKb.current
    BasicText(
        text = text,
        modifier = modifier,
        style = kbText(size, weight, if (color == Color.Unspecified) c.text else color),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/** Rounded panel. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    color: Color? = null,
    padding: Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalKb.current
    // The caller's modifier comes before background, so any padding it adds sits outside the
    // rounded fill. The inner padding comes after, so the fill covers it.
    Column(modifier.background(color ?: c.surface, RoundedCornerShape(KbSpace.rLg)).padding(padding), content = content)
}

@Composable fun Gap(h: Dp) = Spacer(Modifier.height(h))

@Composable
fun Credit() {
    val c = LocalKb.current
    // The credit is drawn inside Ltr, using the smallest type size, bold weight and the secondary
    // text color.
    Ltr { T(stringResource(R.string.credit), KbType.xs, FontWeight.Bold, c.text2) }
}
