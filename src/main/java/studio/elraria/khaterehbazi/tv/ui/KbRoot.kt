/*
 * Picks which top-level page the TV host shows and wraps it in the theme, language and digit
 * locals, using state flows collected from MainViewModel and its controller. The root tries the
 * pages in a fixed order: server settings, a blocker, the guest-over notice, an open room, an
 * ended game, a loading page, then the landing page. A notice toast and the studio splash are
 * drawn on top of whichever page wins. Inside a room, RoomHost turns the room snapshot and local
 * toggles into one HostScreen and routes each screen's callbacks to the controller's send and
 * exitRoom. ServerSettings saves backend overrides to prefs and switches the controller's backend
 * before closing.
 */
package studio.elraria.khaterehbazi.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import studio.elraria.khaterehbazi.tv.MainViewModel
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.AppConfig
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.LocalLang
import studio.elraria.khaterehbazi.tv.i18n.tvDigits
import studio.elraria.khaterehbazi.tv.state.Connection
import studio.elraria.khaterehbazi.tv.state.HostScreen
import studio.elraria.khaterehbazi.tv.state.LocalToggles
import studio.elraria.khaterehbazi.tv.state.RoomUi
import studio.elraria.khaterehbazi.tv.state.screenKey
import studio.elraria.khaterehbazi.tv.state.hostScreen
import studio.elraria.khaterehbazi.tv.ui.components.SceneFeed
import studio.elraria.khaterehbazi.tv.ui.screens.Landing
import studio.elraria.khaterehbazi.tv.ui.screens.Lobby
import studio.elraria.khaterehbazi.tv.ui.screens.Media
import studio.elraria.khaterehbazi.tv.ui.screens.RevealScreen
import studio.elraria.khaterehbazi.tv.ui.screens.RoundScreen
import studio.elraria.khaterehbazi.tv.ui.screens.ScoreboardScreen
import studio.elraria.khaterehbazi.tv.ui.screens.SetupScreen
import studio.elraria.khaterehbazi.tv.ui.screens.StudioSplash
import studio.elraria.khaterehbazi.tv.ui.screens.T
import studio.elraria.khaterehbazi.tv.ui.screens.Transport
import studio.elraria.khaterehbazi.tv.ui.screens.WinnerScreen
import studio.elraria.khaterehbazi.tv.ui.screens.roomTitle
import studio.elraria.khaterehbazi.tv.ui.screens.BlockerScreen
import studio.elraria.khaterehbazi.tv.ui.screens.ExitDialog
import studio.elraria.khaterehbazi.tv.ui.screens.GameEndedScreen
import studio.elraria.khaterehbazi.tv.ui.screens.GuestOverScreen
import studio.elraria.khaterehbazi.tv.ui.screens.MessagePage
import studio.elraria.khaterehbazi.tv.ui.screens.NoticeToast
import studio.elraria.khaterehbazi.tv.ui.screens.PausedOverlay
import studio.elraria.khaterehbazi.tv.ui.screens.ReconnectBanner
import studio.elraria.khaterehbazi.tv.ui.screens.ServerScreen
import studio.elraria.khaterehbazi.tv.telemetry.ErrorTest
import studio.elraria.khaterehbazi.tv.ui.theme.KbTheme

/** Root: theme, language and digit locals, and top-level screen routing. */
@Composable
fun KbRoot(vm: MainViewModel, lang: String, onToggleLang: () -> Unit) {
    // Each collected flow is a source of recomposition, so a change to the controller's ui state,
    // the theme, the server flag or the updater state re-runs the routing below.
    val app by vm.controller.ui.collectAsState()
    val dark by vm.dark.collectAsState()
    val serverOpen by vm.serverOpen.collectAsState()
    val updateState by vm.updater.state.collectAsState()
    val controller = vm.controller
    val room = app.room

    KbTheme(dark = dark) {
        // Digit style follows the language unless the open room's settings override it.
        CompositionLocalProvider(
            LocalLang provides lang,
            LocalDigits provides tvDigits(lang, room?.state?.settings?.digits),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The first true branch wins. For example, while serverOpen is true a blocker or
                // an open room stays hidden until settings close, and a blocker hides a room that
                // is still held in app.room.
                when {
                    serverOpen -> ServerSettings(vm)
                    app.blocker != null -> {
                        // Keyed on the blocker value, so the update check runs when a blocker
                        // first appears and again only when a different blocker replaces it, not
                        // on every recomposition.
                        LaunchedEffect(app.blocker) { vm.checkUpdate() }
                        BlockerScreen(
                            app.blocker!!,
                            controller::start,
                            null,
                            updateState,
                            vm::installUpdate,
                        )
                    }
                    app.guestOver != null -> GuestOverScreen(app.guestOver!!, onOk = controller::dismissGuestOver)
                    room != null -> RoomHost(vm, room, app.config)
                    app.ended != null -> GameEndedScreen(app.ended!!, onNewGame = controller::dismissEnded)
                    // This branch catches a null config before the else branch, which is what lets
                    // Landing read app.config with !!.
                    app.config == null -> MessagePage(stringResource(R.string.loading), busy = true)
                    else -> {
                        // Keyed on Unit, so this runs each time the landing branch enters
                        // composition, for example again after leaving a room.
                        LaunchedEffect(Unit) { vm.checkUpdate() }
                        Landing(
                            app.config!!,
                            dark,
                            app.creating,
                            app.createError,
                            onToggleLang,
                            vm::toggleTheme,
                            { vm.serverOpen.value = true },
                            vm::createRoom,
                            updateState,
                            vm::installUpdate,
                        )
                    }
                }
                // Drawn after the routed page in the same Box, so the toast sits above any page,
                // server settings included.
                app.notice?.let { n -> NoticeToast(n, onDone = controller::dismissNotice) }
                val splashDone by vm.splashDone.collectAsState()
                // Composed last, so it is the topmost layer. Its completion callback sets
                // splashDone, and later recompositions then pass false.
                StudioSplash(!splashDone) { vm.splashDone.value = true }
            }
        }
    }
}

/**
 * Hosts an open room. It shows a connecting page until the first snapshot arrives, then routes by
 * HostScreen and layers the pause overlay, reconnect banner and exit dialog on top.
 */
@Composable
private fun RoomHost(model: MainViewModel, ui: RoomUi, config: AppConfig?) {
    val controller = model.controller
    var showExit by remember { mutableStateOf(false) }
    val s = ui.state
    // showExit is remembered before this early return, so an exit dialog opened while connecting
    // stays open once the first snapshot arrives.
    if (s == null) {
        // Joined but the first snapshot hasn't arrived yet: show an explicit "connecting" page.
        // Back still opens the exit dialog.
        val scope = rememberCoroutineScope()
        BackHandler { scope.launch { showExit = true } }
        MessagePage(stringResource(R.string.connecting), busy = true)
        if (showExit) ExitDialog(
            onLeave = { controller.exitRoom(end = false) },
            onEnd = { controller.exitRoom(end = true) },
            onStay = { showExit = false },
        )
        return
    }

    // Local drill-down toggles start fresh whenever the screen changes.
    var toggles by remember(screenKey(s)) { mutableStateOf(LocalToggles()) }

    // Keep the last playing board so a reveal can show it stopping for a moment before the
    // reveal itself takes over.
    var lastPlaying by remember { mutableStateOf<ViewRound.Playing?>(null) }
    // Holds the number of the last revealed round whose stopping pause has finished. A value of 0
    // means no pause has finished yet.
    var stoppedRound by remember { mutableIntStateOf(0) }
    val playingNow = s.round as? ViewRound.Playing
    // Updated only when a different Playing value appears, so the board from the round's last
    // frame is still held after the state switches to Revealed.
    if (playingNow != null && playingNow != lastPlaying) lastPlaying = playingNow
    val revealed = s.round as? ViewRound.Revealed
    // The board is shown stopping only while the round is revealed, the stored board has the same
    // number and that number's pause hasn't finished. For example, with round 3 revealed,
    // lastPlaying numbered 3 and stoppedRound at 2, the board shows; 1200 ms later stoppedRound
    // becomes 3 and the reveal takes over. Joining during a reveal leaves lastPlaying null, so the
    // reveal shows at once.
    val stoppingBoard = lastPlaying?.takeIf {
        revealed != null && it.number == revealed.number && stoppedRound != revealed.number
    }
    // Keyed on the revealed number, so each new reveal restarts the timer. Leaving the reveal
    // within 1200 ms cancels the effect and leaves stoppedRound unchanged.
    LaunchedEffect(revealed?.number) {
        if (revealed != null) {
            delay(1200)
            stoppedRound = revealed.number
        }
    }

    val audio = model.audio
    val playing by audio.playing.collectAsState()
    val cheerEnded by audio.shortCelebrationEnded.collectAsState()
    val ended by audio.ended.collectAsState()
    val transport = Transport(
        playing = playing, toggle = audio::toggle, replay = audio::replay,
        ended = ended,
    )
    // The deck is null while config is null, so no video scene is built until config is loaded.
    // The scene feed exists only for video decks.
    val deck = config?.deck(s.settings.deck)
    val videoDeckActive = deck?.video == true
    val videoPlayer by audio.video.collectAsState()
    val videoSize by audio.videoSize.collectAsState()
    val sceneFeed = if (videoDeckActive) SceneFeed(videoPlayer, videoSize) else null
    val send: (Command) -> Unit = controller::send
    // Media URLs resolve against the backend that is current at the time of each lookup.
    val media = Media(
        absolute = { controller.currentBackend.absolute(it) },
        headers = controller.currentBackend.headers,
    )
    val scope = rememberCoroutineScope()

    // The first Back closes the scoreboard toggle, and a later Back opens the exit dialog.
    BackHandler {
        if (toggles.showScores) {
            toggles = toggles.copy(showScores = false)
        } else {
            scope.launch { showExit = true }
        }
    }

    // hostScreen derives the page from the snapshot, the toggles and the stopping board. The
    // Reveal screen gets a way back to the winner only in the finished phase, where it clears
    // showFinalReveal.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Derive the visible screen from the room state, the local toggles and the stopping board.
        when (val screen = hostScreen(s, toggles, stoppingBoard)) {
            // The join QR is the room's link: the frame's, or the created room's when a frame has none.
            HostScreen.Setup -> SetupScreen(s.copy(joinUrl = ui.joinUrl), config, ui.pending, send)
            HostScreen.Lobby -> Lobby(s.copy(joinUrl = ui.joinUrl), config, ui.pending, send)
            is HostScreen.Round -> RoundScreen(
                state = s, round = screen.round, stopping = screen.stopping,
                receivedAtMs = ui.receivedAtMs, clock = model.clock, config = config,
                transport = transport,
                pending = ui.pending, send = send,
                scene = sceneFeed,
            )
            is HostScreen.Reveal -> RevealScreen(
                state = s, revealed = screen.round,
                media = media,
                pending = ui.pending, send = send,
                onBoard = { toggles = toggles.copy(showScores = true) },
                onBackToWinner = if (s.phase == HostState.PHASE_FINISHED) {
                    { toggles = toggles.copy(showFinalReveal = false) }
                } else null,
                video = videoDeckActive,
            )
            // Closing clears the same toggle that Back clears.
            HostScreen.Scoreboard -> ScoreboardScreen(s, onClose = { toggles = toggles.copy(showScores = false) })
            // A new game leaves the room without ending it on the server side (end = false).
            HostScreen.Winner -> WinnerScreen(
                state = s, pending = ui.pending, send = send,
                onShowReveal = { toggles = toggles.copy(showFinalReveal = true) },
                onNewGame = { controller.exitRoom(end = false) },
                fireworksStopped = cheerEnded,
            )
            // Unknown server phase: show the room title and the phase as given.
            HostScreen.Other -> MessagePage(roomTitle(s)) {
                T(s.phase)
            }
        }

        // The overlay appears only in the in-game phase and is hidden while the exit dialog is
        // open, so the two never stack. Its back action opens that dialog.
        if (s.paused != null && s.phase == HostState.PHASE_IN_GAME && !showExit) {
            PausedOverlay(
                onResume = { send(Command.ResumeGame) },
                onBack = { scope.launch { showExit = true } },
            )
        }
        // The banner is drawn over the current screen, and the room content stays visible beneath
        // it.
        if (ui.connection == Connection.Reconnecting) ReconnectBanner()
        // Composed last, so it covers the overlay and banner. Leave and End hide the dialog before
        // exiting and differ only in the end flag.
        if (showExit) ExitDialog(
            onLeave = { showExit = false; controller.exitRoom(end = false) },
            onEnd = { showExit = false; controller.exitRoom(end = true) },
            onStay = { showExit = false },
        )
    }
}

/** Server settings: a saved choice is kept in prefs and switches the backend at once. */
@Composable
private fun ServerSettings(vm: MainViewModel) {
    val prefs = vm.prefs
    val close = { vm.serverOpen.value = false }
    // Both overrides are written to prefs before the switch, and backendFor gets the same pair.
    // Passing null for both returns to the defaults.
    val choose = { url: String?, key: String? ->
        prefs.baseUrlOverride = url
        prefs.appKeyOverride = key
        vm.controller.switchBackend(vm.backendFor(url, key))
        close()
    }
    // When no override is saved, the current URL shows DEFAULT_URL. Demo keeps any existing key
    // override and sets the URL to "demo".
    ServerScreen(
        currentUrl = prefs.baseUrlOverride ?: MainViewModel.DEFAULT_URL,
        defaultUrl = MainViewModel.DEFAULT_URL,
        hasKeyOverride = prefs.appKeyOverride != null,
        allowDemo = true,
        onSave = { url, key -> choose(url, key) },
        onReset = { choose(null, null) },
        onDemo = { choose("demo", prefs.appKeyOverride) },
        onTestError = ErrorTest::run,
        onClose = close,
    )
}
