package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.ui.components.Kind
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.components.Segments
import studio.elraria.khaterehbazi.tv.ui.components.tvFocusable
import studio.elraria.khaterehbazi.tv.ui.theme.KbColors
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType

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
    T(stringResource(R.string.override), size = KbType.xl, weight = FontWeight.Black)
    Gap(8.dp)
    T(
            stringResource(R.string.override_who),
            size = KbType.md,
            weight = FontWeight.ExtraBold,
            color = c.text2,
    )
    Gap(6.dp)
    // Each player id maps to its name, and the active player's name gets a "their turn" suffix.
    // "discard" is appended as the last option after all players.
    val owner =
            s.players.map { p ->
                p.id to (p.name + if (p.id == revealed.activePlayerId) " " + stringResource(R.string.override_their_turn) else "")
            } + ("discard" to stringResource(R.string.override_discard))
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Segments(options = owner, value = overrideText.value, onChange = { overrideText.value = it }, columns = 4)
    }
    // The accept section appears only when there are pending steals to choose from.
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
            // The last row holds fewer than four when the count is not a multiple of four.
            pendingSteals.chunked(4).forEach { chunk ->
                Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                ) {
                    chunk.forEach { stl ->
                        val on = stl.playerId in overrideSelectedIds.value
                        val shape = RoundedCornerShape(KbSpace.rMd)
                        Box(
                                Modifier.tvFocusable(shape = shape) {
                                            // `on` is the selection as of this composition. A
                                            // click flips that player's id in or out of the set.
                                            overrideSelectedIds.value =
                                                    if (on) overrideSelectedIds.value - stl.playerId
                                                    else overrideSelectedIds.value + stl.playerId
                                        }
                                        .background(if (on) c.okBg else c.surfaceSunk, shape)
                                        .border(1.5.dp, if (on) c.ok else c.ctlEdge, shape)
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                contentAlignment = Alignment.TopStart,
                        ) {
                            // Shows "—" when the steal's player is not in the host state.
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
        KbButton(
                stringResource(R.string.override_save),
                onClick = { saveOverride(overrideText, overrideSelectedIds, onOverride, onClose) },
                kind = Kind.Primary,
                compact = true,
        )
        KbButton(stringResource(R.string.cancel), onClick = onClose, compact = true)
    }
}

/** Commit the override and close the dialog. */
private fun saveOverride(
    overrideText: MutableState<String>,
    overrideSelectedIds: MutableState<Set<String>>,
    onOverride: (String) -> Unit,
    onClose: () -> Unit,
) {
    // A non-empty set of selected steals overrides the owner choice entirely, so whatever owner is
    // picked is ignored while any steal is ticked.
    val takers = overrideSelectedIds.value
    val result = when {
        // The accepted steals are sent as one comma-joined string of player ids, e.g. {"a", "b"}
        // gives "a,b".
        takers.isNotEmpty() -> takers.joinToString(",")
        // The "discard" option key is sent as "dead", not as its own key.
        overrideText.value == "discard" -> "dead"
        else -> overrideText.value
    }
    // The result is handed on before the sheet closes, so the callback still sees the values
    // chosen on this sheet.
    onOverride(result)
    onClose()
}
