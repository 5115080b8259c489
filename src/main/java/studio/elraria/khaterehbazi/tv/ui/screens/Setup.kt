package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.AppConfig
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.LocalLang
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.localName
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb

/**
 * Shown while the leader sets the room up from a phone (state.setup): the join QR and room code,
 * the leader once seated, and the settings as the leader changes them. The TV sends nothing here.
 */
@Composable
fun SetupScreen(state: HostState, config: AppConfig?, pending: Boolean, send: (Command) -> Unit) {
    val kb = LocalKb.current
    val d = LocalDigits.current
    val lang = LocalLang.current
    val leader = state.leaderId?.let { state.player(it) }
    val s = state.settings
    val deck = config?.deck(s.deck)
    Page {
        HostBar(state, showCode = false) {
            T(roomTitle(state), KbType.md, FontWeight.Black, maxLines = 1)
        }
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(KbSpace.s7),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            JoinPanel(state, Modifier.weight(1f))
            Panel(Modifier.weight(1.4f)) {
                T(stringResource(R.string.setup_hint), KbType.xl, FontWeight.Black)
                if (leader != null) {
                    Gap(14.dp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Avatar(state.players.indexOf(leader), 40.dp)
                        T(leader.name, KbType.lg, FontWeight.Black, kb.goldInk, maxLines = 1)
                    }
                }
                Gap(14.dp)
                // With no config or an unknown deck, only the target and timer show.
                T(
                    listOfNotNull(
                        deck?.let { localName(lang, it.fa, it.en) },
                        stringResource(R.string.to_target, s.targetCards.fmt(d)),
                        if (s.roundTimerSec <= 0) stringResource(R.string.no_timer)
                        else stringResource(R.string.lobby_seconds, s.roundTimerSec.fmt(d)),
                    ).joinToString(stringResource(R.string.sep)),
                    KbType.md, FontWeight.Bold, kb.text2,
                )
            }
        }
    }
}
