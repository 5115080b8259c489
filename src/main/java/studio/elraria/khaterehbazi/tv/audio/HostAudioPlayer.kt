package studio.elraria.khaterehbazi.tv.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession


import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.OkHttpClient

import studio.elraria.khaterehbazi.tv.api.headersFor
import studio.elraria.khaterehbazi.tv.api.onServer
import studio.elraria.khaterehbazi.tv.telemetry.Report

/**
 * The host's audio on two ExoPlayers: the next clip is preloaded paused on the inactive
 * player while the active one plays, so switching to it is instant.
 *
 * Backed by a Media3 session that always targets the active player.
 */
class HostAudioPlayer(
    private val context: Context,
    client: OkHttpClient,
    private val headers: () -> Map<String, String>,
    private val appName: String,
    private val baseUrl: () -> String,
) {
    /**
     * Headers are read on every request, so changes to `headers` or `baseUrl` apply to the next
     * load.
     */
    private val dataSource = ResolvingDataSource.Factory(OkHttpDataSource.Factory(client)) { spec ->
        // Headers are chosen per URL.
        spec.withAdditionalHeaders(headersFor(spec.uri.toString(), baseUrl(), headers()))
    }

    private fun newPlayer() = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, dataSource)))
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            /* handleAudioFocus = */ true,
        ).setHandleAudioBecomingNoisy(true)
        .build()

    private fun item(url: String) = MediaItem.Builder()
        .setUri(url)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(appName).build())
        .build()

    private val players = arrayOf(newPlayer(), newPlayer())
    private val loaded = arrayOfNulls<String>(2)
    private var current = 0
    private val main = Handler(Looper.getMainLooper())
    private var fade: Runnable? = null
    private var pendingStart: Runnable? = null
    private var volume = 1f
    private var celebration: String? = null
    private var celebrationStartedAt = 0L
    private val _video = MutableStateFlow(players[current])
    val video: StateFlow<ExoPlayer> = _video
    private val _videoSize = MutableStateFlow(VideoSize.UNKNOWN)
    val videoSize: StateFlow<VideoSize> = _videoSize
    private val _playing = MutableStateFlow(false)
    // True when a celebration ends within CALM_AFTER_MS of its start.
    private val _shortCelebrationEnded = MutableStateFlow(false)
    val shortCelebrationEnded: StateFlow<Boolean> = _shortCelebrationEnded
    val playing: StateFlow<Boolean> = _playing

    // True once the active clip has ended.
    private val _ended = MutableStateFlow(false)
    val ended: StateFlow<Boolean> = _ended
    private val session = MediaSession.Builder(context, players[current])
        .setId("khatereh-bazi-host")
        .build()

    init {
        players.forEachIndexed { index, player -> player.addListener(object : Player.Listener {
            // Events from the inactive slot are ignored, so a paused preload never changes the
            // flows.
            override fun onIsPlayingChanged(p: Boolean) { if (index == current) _playing.value = p }
            override fun onPlayerError(error: PlaybackException) {
                // https clips not served by the backend are reported as previews.
                val url = loaded[index]
                val appleFallback = url != null && url.startsWith("https://") &&
                    !onServer(url, baseUrl())
                Report.playback(
                    if (appleFallback) "apple_preview" else "round_player",
                    error,
                )
            }
            override fun onVideoSizeChanged(size: VideoSize) {
                if (index == current) _videoSize.value = size
            }
            override fun onPlaybackStateChanged(state: Int) {
                if (index == current) _ended.value = state == Player.STATE_ENDED
                // Counts only when the clip that ended is the celebration clip, and only if it
                // ends under 30 s after celebrate() ran.
                if (index == current && state == Player.STATE_ENDED &&
                    celebration != null && loaded[index] == celebration &&
                    SystemClock.elapsedRealtime() - celebrationStartedAt < CALM_AFTER_MS
                ) _shortCelebrationEnded.value = true
            }
        }) }
    }

    fun apply(step: AudioStep, absolute: (String) -> String) = when (step) {
        is AudioStep.Play -> play(absolute(step.url), step.positionMs, step.delayMs)
        is AudioStep.Preload -> preload(absolute(step.url))
        // The delayed start is cancelled too, or the clip would begin after the pause.
        AudioStep.Pause -> { cancelStart(); players[current].pause() }
        AudioStep.Resume -> players[current].play()
        AudioStep.FadeOut -> fadeOut()
        AudioStep.Clear -> clear()
        is AudioStep.Celebrate -> celebrate(absolute(step.url))
        AudioStep.StopCelebration -> fadeOut(thenClear = true)
    }

    /**
     * Plays a win sting from the start in the active slot, stopping the other player, and
     * remembers when it started.
     */
    private fun celebrate(url: String) {
        cancelFade()
        players[1 - current].stop()
        val player = players[current]
        player.setMediaItem(item(url))
        player.prepare()
        loaded[current] = url
        celebration = url
        celebrationStartedAt = SystemClock.elapsedRealtime()
        _shortCelebrationEnded.value = false
        player.volume = volume
        player.seekTo(0)
        player.playWhenReady = true
    }

    // Switches to the preloaded player if it holds `url`, otherwise loads it into the active
    // one. Positions up to 500 ms start from the top; `delayMs` holds the start back.
    private fun play(url: String, positionMs: Long, delayMs: Long = 0) {
        // A pending delayed start from an earlier call must go, or it would set playWhenReady
        // after this call.
        cancelFade(); cancelStart()
        val next = 1 - current
        if (loaded[next] == url) {
            // The old player is stopped before the switch, and the session and flows are pointed
            // at the new one, because the listener ignores events from the inactive slot.
            players[current].stop(); current = next
            session.player = players[current]
            _video.value = players[current]
            _videoSize.value = players[current].videoSize
        } else if (loaded[current] != url) {
            players[current].setMediaItem(item(url)); players[current].prepare(); loaded[current] = url
        }
        val player = players[current]
        // A cancelled fade leaves the volume partly lowered, so it is restored before every start.
        player.volume = volume
        // For example, 300 ms starts at 0 and 800 ms seeks to 800.
        if (positionMs > 500) player.seekTo(positionMs) else player.seekTo(0)
        if (delayMs > 0) {
            player.playWhenReady = false
            // Captures this player rather than the current index, so a later slot switch cannot
            // start the wrong player. The runnable clears `pendingStart` itself so cancelStart()
            // never removes a spent callback.
            val start = Runnable { pendingStart = null; player.playWhenReady = true }
            pendingStart = start
            main.postDelayed(start, delayMs)
        } else player.playWhenReady = true
        // Set here because the listener may not fire for a player that was already in this state
        // before becoming active.
        _playing.value = player.isPlaying
        _ended.value = player.playbackState == Player.STATE_ENDED
    }

    private fun cancelStart() {
        pendingStart?.let(main::removeCallbacks)
        pendingStart = null
    }

    private fun preload(url: String) {
        val next = 1 - current
        // Skipped when the active slot already holds the clip and is not playing it.
        if (loaded[next] != url && (loaded[current] != url || players[current].isPlaying)) {
            players[next].setMediaItem(item(url))
            players[next].playWhenReady = false
            players[next].prepare()
            loaded[next] = url
        }
    }

    fun toggle() {
        cancelFade()
        cancelStart()
        val player = players[current]
        if (player.isPlaying) player.pause()
        else {
            if (loaded[current] != null) {
                player.volume = volume
                // An ended player does not restart on play() alone, so it is first moved back to
                // the start.
                if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                player.play()
            }
        }
    }
    val isPaused: Boolean get() = !players[current].isPlaying

    /** Restarts the active clip from the beginning, if one is loaded. */
    fun replay() {
        cancelFade(); cancelStart()
        val player = players[current]
        if (loaded[current] == null) return
        player.volume = volume
        player.seekTo(0)
        player.play()
    }

    // Fades out over 12 steps: 60ms each when clearing afterwards, otherwise 100ms. The
    // player is paused and its volume restored at the end.
    private fun fadeOut(thenClear: Boolean = false) {
        cancelStart()
        val player = players[current]
        // There is nothing to fade, but StopCelebration must still clear.
        if (!player.isPlaying) {
            if (thenClear) clear()
            return
        }
        cancelFade()
        var step = 0
        val tick = object : Runnable {
            override fun run() {
                step++
                player.volume = volume * (1f - step / 12f)
                // The first tick runs at once and the other eleven are posted, so a fade lasts
                // about 11 × 60 = 660 ms when clearing and 11 × 100 = 1100 ms otherwise. The
                // volume drops by a twelfth of `volume` per tick and reaches 0 at step 12.
                if (step < 12) main.postDelayed(this, if (thenClear) 60L else 100L)
                else { player.pause(); player.volume = volume; if (thenClear) clear() }
            }
        }
        fade = tick; main.post(tick)
    }

    private fun cancelFade() {
        fade?.let(main::removeCallbacks); fade = null
    }

    /** Stops and empties both players and resets the loaded clips and state flows. */
    internal fun clear() {
        cancelFade(); cancelStart()
        // Media items are removed as well, so the emptied `loaded` entries match the players.
        players.forEach { it.stop(); it.clearMediaItems() }
        loaded.fill(null)
        celebration = null
        _shortCelebrationEnded.value = false
        _playing.value = false
        _ended.value = false
        _videoSize.value = VideoSize.UNKNOWN
    }

    fun release() {
        cancelFade(); cancelStart()
        session.release(); players.forEach { it.release() }
    }

    companion object {
        // A celebration that ends sooner than this after starting counts as short.
        const val CALM_AFTER_MS = 30_000L
    }
}
