package studio.elraria.khaterehbazi.tv.ui.components

import android.app.ActivityManager
import android.content.Context
import android.provider.Settings
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import studio.elraria.khaterehbazi.tv.telemetry.Report

/**
 * Whether to skip video and show stills instead: a low-RAM device, less than
 * about 1000 MB of total memory, or animations turned off in the system settings.
 */
fun weakForVideo(context: Context): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val info = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
    // A missing setting defaults to 1f and counts as animations on. Only an exact 0f counts as
    // off.
    val animations =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)

    // 1000L * 1024 * 1024 = 1,048,576,000 bytes, compared as a Long against totalMem.
    return manager.isLowRamDevice || info.totalMem < 1000L * 1024 * 1024 || animations == 0f
}

private fun rawItem(id: Int) = MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(id))

/**
 * Draws the player into a TextureView and detaches it again when the view is released.
 */
@Composable
private fun VideoSurface(player: ExoPlayer, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx -> TextureView(ctx).also(player::setVideoTextureView) },
        modifier = modifier,
        onRelease = player::clearVideoTextureView,
    )
}

/**
 * The landing backdrop: intro once, then hold looping. Repeat mode is switched
 * on once playback moves past the intro to the hold clip.
 *
 * Shows a still instead of video on weak devices and after any playback error;
 * until the first video frame is rendered, the poster covers the surface.
 */
@Composable
fun BackgroundVideo(
    intro: Int,
    hold: Int,
    poster: Int,
    still: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This is checked once per entry into composition, so later setting changes are not picked up.
    val weak = remember { weakForVideo(context) }
    var failed by remember { mutableStateOf(false) }
    var drawn by remember { mutableStateOf(false) }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (weak || failed) {
            Image(
                painterResource(still),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Returning here means no player is ever built on the still path.
            return@Box
        }

        val player =
            remember {
                ExoPlayer.Builder(context).build().apply {
                    volume = 0f
                    setMediaItems(listOf(rawItem(intro), rawItem(hold)))
                    addListener(
                        object : Player.Listener {
                            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                                // Index 1 is the hold clip. Setting REPEAT_MODE_ONE only after the
                                // move to it makes the intro play once; set from the start, it
                                // would loop the intro forever.
                                if (currentMediaItemIndex == 1) repeatMode = Player.REPEAT_MODE_ONE
                            }

                            override fun onRenderedFirstFrame() {
                                drawn = true
                            }

                            override fun onPlayerError(error: PlaybackException) {
                                // This flips the Box to the still branch, so the player leaves
                                // composition and the DisposableEffect releases it.
                                failed = true
                                Report.playback("landing_video", error)
                            }
                        },
                    )
                    prepare()
                }
            }

        DisposableEffect(player) { onDispose { player.release() } }

        // Play only while the lifecycle is started; pause on stop.
        LifecycleStartEffect(player) {
            player.play()
            onStopOrDispose { player.pause() }
        }

        VideoSurface(player, Modifier.fillMaxSize())
        // Drawn after the surface in the Box, so the poster sits on top until the first frame
        // arrives.
        if (!drawn) {
            Image(
                painterResource(poster),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Play a clip once, then call [onEnd]. If it fails to open — missing file,
 * corrupt, unsupported codec — call [onEnd] too, so a clip that cannot play
 * never leaves the caller waiting.
 */
@Composable
fun OnceVideo(clip: Int, onEnd: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The listener is built once inside remember, so reading onEnd through this state makes it
    // call the latest lambda, not the one from the first composition.
    val end by rememberUpdatedState(onEnd)
    val player = remember {
        ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                false,
            )
            .build()
            .apply {
                setMediaItem(rawItem(clip))
                addListener(
                    object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            // onEnd can also run from the stop/dispose hook below after this, so
                            // callers must tolerate more than one call.
                            if (state == Player.STATE_ENDED) end()
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            Report.playback("intro_video", error)
                            end()
                        }
                    },
                )
                prepare()
                // Playback starts at creation, whatever the lifecycle state.
                play()
            }
    }

    DisposableEffect(player) { onDispose { player.release() } }
    // Stopping or leaving the composition mid-clip must not leave the caller
    // waiting on an end that will never be reported.
    LifecycleStartEffect(player) { onStopOrDispose { end() } }

    VideoSurface(player, modifier)
}
