package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.localDigits
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.localKb

// Numbered step row: a round gold badge with the step number, then the content.
@Composable
private fun Beat(n: Int, compact: Boolean = false, content: @Composable () -> Unit) {
    val kb = localKb.current
    val digits = localDigits.current
    // Compact rows center the badge vertically. Full rows top-align it so it stays beside the
    // first line of multi-line content.
    Row(
        Modifier.fillMaxWidth().background(kb.stPanel, RoundedCornerShape(KbSpace.rLg))
            .padding(if (compact) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        verticalAlignment = if (compact) Alignment.CenterVertically else Alignment.Top,
    ) {
        // RoundedCornerShape(50) is a percentage, so on this square box the badge is a circle. The
        // number goes through fmt with the local digit set, so the numerals follow the current
        // locale.
        Box(
            Modifier.size(if (compact) 22.dp else 26.dp).background(kb.gold500, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) { T(fmt(n, digits), KbType.sm, FontWeight.Black, kb.cardInk) }
        // weight(1f) gives the content all the width left after the badge, so long text wraps
        // instead of pushing the badge aside.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) { content() }
    }
}

/**
 * The label uses a fixed 11.sp rather than a KbType size.
 */
@Composable
private fun HotkeyChip(label: String) {
    val kb = localKb.current
    Box(
        Modifier.background(kb.stChipBg, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) { T(label, 11.sp, FontWeight.Black, kb.stMute) }
}
