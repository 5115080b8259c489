package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.maxOf
import studio.elraria.khaterehbazi.tv.ui.theme.kbText

private val Amber = Color(0xFFF4B860)

// Clock readout: a label, the glowing time and a progress bar filled to the given fraction.
@Composable
fun TvClock(label: String, time: String, fraction: Float, s: Dp) {
    Column(
        verticalArrangement = Arrangement.spacedBy(s * 0.012f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label text is 3% of s but at least 11sp; s = 300 gives 9, so 11sp is used.
        BasicText(
            label,
            style = kbText((s.value * 0.03f).coerceAtLeast(11f).sp, FontWeight.ExtraBold,
                Color(0xFFC8A46A))
        )
        // A single line keeps a long time from pushing the bar down.
        BasicText(
            time,
            style = kbText((s.value * 0.08f).sp, FontWeight.Black, Amber).copy(
                shadow = Shadow(
                    color = Amber.copy(alpha = 0.55f),
                    blurRadius = 12f
                ),
                lineHeight = (s.value * 0.09f).sp
            ),
            maxLines = 1
        )
        // The track is at least 3.dp high: with s = 200.dp, 1% gives 2.dp, so 3.dp is used.
        Box(
            modifier = Modifier
                .width(s * 0.24f)
                .height(maxOf(3.dp, s * 0.01f))
                .background(Amber.copy(alpha = 0.15f), CircleShape)
        ) {
            // The fraction is clamped to 0..1, so out-of-range progress never overflows the track
            // or goes negative; 0 leaves the bar empty.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .background(Amber, CircleShape)
            )
        }
    }
}

/**
 * BoxScope is needed to pin the caption to the bottom center.
 */
@Composable
fun BoxScope.TubeCaption(title: String, hint: String, s: Dp) {
    // Padding before the background keeps the panel s * 0.1 from the tube's sides and bottom;
    // padding after it is the panel's inner space.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(horizontal = s * 0.1f)
            .padding(bottom = s * 0.1f)
            .background(Color(0xC70A0808), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicText(
            title,
            style = kbText((s.value * 0.065f).coerceAtLeast(14f).sp, FontWeight.Black,
                Color(0xFFFBF6EC)).copy(textAlign = TextAlign.Center)
        )
        BasicText(
            hint,
            style = kbText((s.value * 0.045f).coerceAtLeast(11f).sp, FontWeight.Bold,
                Color(0xFFD9CFC0)).copy(textAlign = TextAlign.Center)
        )
    }
}
