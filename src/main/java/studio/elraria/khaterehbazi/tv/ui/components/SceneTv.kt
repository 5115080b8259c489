/*
 * Draws one TV screen in Compose. TubePoster shows poster art, or a faint reel glyph when there is
 * none. SceneTv passes a feed, static, a caption and a clock into TvSet. A remembered round number
 * holds static on screen for leadInMs after each round goes live.
 */
package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import studio.elraria.khaterehbazi.tv.R

@Composable
fun TubePoster(poster: (@Composable (Modifier, ContentScale) -> Unit)?) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF15100E)),
        contentAlignment = Alignment.Center,
    ) {
        // The poster lambda is called twice with different modifiers and scales, so it must be
        // able to draw more than once.
        if (poster != null) {
            // A scaled-up, faded fill + the sharp poster on top.
            poster(Modifier.fillMaxSize().scale(1.2f).graphicsLayer { alpha = 0.45f }, ContentScale.Crop)
            poster(Modifier.fillMaxSize(), ContentScale.Fit)
        } else {
            // No artwork: faint reel glyph.
            Image(
                painter = painterResource(R.drawable.motif_film),
                contentDescription = null,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.25f)),
                modifier = Modifier.fillMaxSize(0.5f),
            )
        }
    }
}

/**
 * One TV: the channel feed, static while a new round settles or while stopping,
 * an optional caption, and an optional clock overlay.
 */
@Composable
fun SceneTv(
    s: Dp,
    feed: SceneFeed?,
    live: Boolean,
    round: Int,
    stopping: Boolean,
    leadInMs: Long,
    caption: Pair<String, String>?,
    clock: Pair<String, Float>?,
    timeLabel: String,
) {
    // Once live, wait leadInMs, then mark this round as settled.
    var settled by remember { mutableIntStateOf(-1) }
    // Keyed on live and round, so a new round restarts the wait. If live turns false first, the
    // coroutine is cancelled and settled keeps its older round.
    LaunchedEffect(live, round) {
        if (live) {
            kotlinx.coroutines.delay(leadInMs)
            settled = round
        }
    }
    // Example: round 3 goes live while settled is 2, so static shows for leadInMs, then settled
    // becomes 3 and it clears. Stopping forces static even when not live.
    val staticOn = (live && settled != round) || stopping

    TvSet(
        s = s,
        on = live,
        keyed = live,
        window = {
            if (clock != null) TvClock(timeLabel, clock.first, clock.second, s)
        },
    ) {
        // The video is emitted only while live with a feed. Static and the caption are emitted
        // after it.
        if (live && feed != null) TubeVideo(feed.player, feed.size)
        if (staticOn) TvStatic()
        caption?.let { TubeCaption(it.first, it.second, s) }
    }
}
