/*
 * Draws the Apple Music badge from a drawable, labels it for accessibility from a string resource,
 * and derives its padding and box size from the requested height.
 */
package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import studio.elraria.khaterehbazi.tv.R

/**
 * The Apple Music badge, padded and sized in proportion to its [height].
 */
@Composable
fun AppleMusicBadge(height: Dp = 44.dp, modifier: Modifier = Modifier) {
    val painter = painterResource(R.drawable.apple_music_badge)
    // Padding is height times 12/96, so the default 44.dp gives 5.5.dp on every side; requiredSize
    // then fixes the box at 3.429756 × 44 ≈ 150.9 by 44 dp, whatever the parent's constraints.
    Image(
        painter = painter,
        contentDescription = stringResource(R.string.apple_badge),
        modifier = modifier.padding(all = 12f / 96f * height).requiredSize(width = 3.429756f * height, height = height),
        contentScale = ContentScale.Fit,
    )
}
