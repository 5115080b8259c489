package studio.elraria.khaterehbazi.tv.ui.components

import android.graphics.Bitmap
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlin.random.Random

private const val STATIC_W = 160
private const val STATIC_H = 90

/**
 * Grey TV noise drawn into a 160×90 bitmap and scaled up without filtering. Each frame gets new
 * random brightness per pixel; under calm motion it shows one flat grey frame and stops.
 */
@Composable
fun TvStatic(modifier: Modifier = Modifier) {
    val calm = calmMotion()
    val buffer = remember { Bitmap.createBitmap(STATIC_W, STATIC_H, Bitmap.Config.ARGB_8888) }
    val image = remember { buffer.asImageBitmap() }
    // Reused every frame: 160 × 90 = 14400 pixels, written to the bitmap in one call.
    val pixels = remember { IntArray(STATIC_W * STATIC_H) }
    var frame by remember { mutableIntStateOf(0) }

    // Keyed on calm, so a change restarts the loop in the other mode.
    LaunchedEffect(calm) {
        val random = Random(System.nanoTime())
        while (true) {
            for (i in pixels.indices) {
                val v = if (calm) 96 else random.nextInt(256)
                // Opaque grey with the same value in R, G and B; v = 96 gives 0xFF606060.
                pixels[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
            }
            buffer.setPixels(pixels, 0, STATIC_W, 0, 0, STATIC_W, STATIC_H)
            frame++               // reading it in the draw scope makes that block re-record
            if (calm) break       // calm motion: one even grey frame, held still
            withFrameNanos { }    // otherwise new noise every frame
        }
    }

    Canvas(modifier.fillMaxSize()) {
        frame // keep this block subscribed so it re-records as the noise turns
        drawImage(
            image = image,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(STATIC_W, STATIC_H),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.None, // chunky upscale
        )
    }
}

/**
 * Shows the player's video on a TextureView centred in the tube, fitted to the video's aspect
 * ratio (16:9 while the size is unknown) and slightly overscanned.
 */
@Composable
fun TubeVideo(
    player: ExoPlayer,
    videoSize: VideoSize,
    modifier: Modifier = Modifier,
) {
    // Corrects for non-square pixels: 1440×1080 with a ratio of 4/3 gives 1920/1080, about 1.78
    // (16:9).
    val aspect = if (videoSize.width > 0 && videoSize.height > 0) {
        videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    } else 16f / 9f

    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    val viewState = remember { mutableStateOf<TextureView?>(null) }

    val view = viewState.value
    // Attach the player to the texture view once it exists; detach it again on dispose.
    DisposableEffect(player, view) {
        // Detaches the previously recorded player from this view before the new one takes it.
        val sink = viewState.value?.let {
            playerState.value?.clearVideoTextureView(it)
            it
        } ?: return@DisposableEffect onDispose {}
        player.setVideoTextureView(sink)
        // Recorded so onRelease and the next run of this effect can detach whichever player holds
        // the view.
        playerState.value = player
        onDispose {
            player.clearVideoTextureView(sink)
            playerState.value = null
        }
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Narrower than 4:3 fits the height first, so tall video is bounded by the tube's height
        // rather than overflowing it.
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).also { viewState.value = it }
            },
            modifier = Modifier.aspectRatio(aspect, aspect < 4f / 3f).scale(1.05f),
            onRelease = { textureView -> playerState.value?.clearVideoTextureView(textureView); playerState.value = null },
        )
    }
}
