/*
 * Builds small themed Compose pieces: avatars and deck covers made from motif drawables, a ZXing
 * QR code painted cell by cell on a Canvas, spaced room codes kept left-to-right, a vinyl loading
 * disc, lantern icons, song cards and the brand row. Each composable reads its palette from
 * LocalKb.current first and scales its inner parts as fractions of a Dp size passed in. The two
 * private tables map an avatar index or a deck key to drawables. QrCode caches its encoded matrix
 * per url, and LoadingRecord remembers its last shown angle between recompositions.
 */
package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb
import studio.elraria.khaterehbazi.tv.ui.theme.kbText

/** Motif drawables used on avatars. */
private val MOTIFS = listOf(
    R.drawable.motif_setar, R.drawable.motif_daf, R.drawable.motif_tombak,
    R.drawable.motif_note, R.drawable.motif_reel, R.drawable.motif_camera,
    R.drawable.motif_tar, R.drawable.motif_kaman, R.drawable.motif_film,
    R.drawable.motif_mic,
)

// Per-deck two-motif collage.
private val DECK_ART: Map<String, Pair<Int, Int>> = mapOf(
    "pop" to (R.drawable.motif_setar to R.drawable.motif_mic),
    "prerev" to (R.drawable.motif_setar to R.drawable.motif_note),
    "tehrangeles" to (R.drawable.motif_mic to R.drawable.motif_tombak),
    "y2000" to (R.drawable.motif_note to R.drawable.motif_mic),
    "jadid" to (R.drawable.motif_mic to R.drawable.motif_setar),
    "film" to (R.drawable.motif_reel to R.drawable.motif_film),
    "tv" to (R.drawable.motif_daf to R.drawable.motif_camera),
    "party" to (R.drawable.motif_tombak to R.drawable.motif_note),
    "rap" to (R.drawable.motif_mic to R.drawable.motif_kaman),
    "cinema" to (R.drawable.motif_reel to R.drawable.motif_camera),
    "trad" to (R.drawable.motif_tar to R.drawable.motif_daf),
    "scenes" to (R.drawable.motif_film to R.drawable.motif_camera),
)

/**
 * Gold-ringed circular avatar: a background color picked by index and a
 * centered motif.
 */
@Composable
fun Avatar(index: Int, size: Dp = 36.dp) {
    val c = LocalKb.current
    // The colour cycles through the palette by index; with a six-colour palette, index 7 would get
    // colour 1.
    val bg = c.avatars[index % c.avatars.size]
    // Adding index / palette size shifts the motif by one each time the colours wrap, so a
    // repeated colour carries a different motif. With six colours, index 0 gets motif 0, while
    // index 6 gets the same colour with motif (1 + 6) % 10 = 7.
    val motifId = MOTIFS[(index / c.avatars.size + index) % MOTIFS.size]
    Box(
        Modifier.size(size).background(bg, CircleShape)
            .border(2.dp, c.gold400.copy(alpha = 0.7f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painterResource(motifId), null,
            Modifier.size(size * 0.58f),
            colorFilter = ColorFilter.tint(Color(0xFFFCF8EF)),
        )
    }
}

/**
 * Category cover: two tinted motifs on tilted cards, collaged side by side.
 */
@Composable
fun DeckArt(art: String?, deckId: String, size: Dp = 44.dp) {
    val c = LocalKb.current
    // An art value such as "deck-film" becomes "film", and an art value without the prefix is used
    // unchanged. A null art falls back to the deck id.
    val key = art?.removePrefix("deck-") ?: deckId
    // Keys missing from DECK_ART draw two note motifs instead of failing.
    val motifs = DECK_ART[key] ?: (R.drawable.motif_note to R.drawable.motif_note)
    // The width is 1.35 × size because the second card starts at 0.38 × size and is 0.72 × size
    // wide, reaching 1.10 × size. The rest is room for the tilt.
    Box(Modifier.size(size * 1.35f, size), contentAlignment = Alignment.TopStart) {
        // The first card (i = 0) is lowered by 0.06 × size and tilted −8°. The second (i = 1) sits
        // at the top, is shifted right by 0.38 × size and tilted 7°. At size 44dp, the second card
        // starts at 16.72dp.
        for ((motif, i) in listOf(motifs.first to 0, motifs.second to 1)) {
            Box(
                Modifier
                    .offset(x = size * 0.38f * i, y = size * 0.06f * (1 - i))
                    .size(size * 0.72f, size * 0.94f)
                    .rotate(if (i == 0) -8f else 7f)
                    .background(c.cardPaper, RoundedCornerShape(5.dp))
                    .border(2.dp, c.cardFrame, RoundedCornerShape(5.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painterResource(motif), null,
                    Modifier.size(size * 0.46f),
                    colorFilter = ColorFilter.tint(c.cardFrame),
                )
            }
        }
    }
}

/** QR code (ZXing) on a gold frame. */
@Composable
fun QrCode(url: String, size: Dp, modifier: Modifier = Modifier) {
    val c = LocalKb.current
    // The matrix is re-encoded only when url changes. Width and height 0 make ZXing return one
    // matrix cell per module. Margin 0 leaves out the quiet zone, so the light padded frame below
    // supplies the blank border around the code.
    val matrix = remember(url) {
        QRCodeWriter().encode(
            url, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 0,
            ),
        )
    }
    // A 5dp gold band surrounds a light 10dp inner margin. That margin is the only blank border
    // around the modules.
    Box(
        modifier.background(c.gold500, RoundedCornerShape(12.dp)).padding(5.dp)
            .background(Color(0xFFFCF8EF), RoundedCornerShape(8.dp)).padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.size(size)) {
            val n = matrix.width
            // The Canvas is square, so one cell size serves both axes. A 200px canvas with 25
            // modules gives 8px cells, and fractional sizes are allowed.
            val cell = this.size.width / n
            for (y in 0 until n) for (x in 0 until n) {
                // A set bit is a dark module, and unset cells stay the light background.
                if (matrix[x, y]) {
                    // +0.5px overlap so cells don't leave hairline gaps.
                    drawRect(Color(0xFF16172A), Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
                }
            }
        }
    }
}

/** Forces left-to-right layout direction for the content. */
@Composable
fun Ltr(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)

/** Room code in LTR monospace, one space between characters. */
@Composable
fun RoomCode(code: String, big: Boolean = true) {
    val c = LocalKb.current
    // Ltr keeps the characters in reading order even inside a right-to-left layout.
    Ltr {
        // A code such as "AB12" is shown as "A B 1 2".
        BasicText(
            code.toCharArray().joinToString(" "),
            style = kbText(if (big) KbType.xxl else KbType.md, FontWeight.Black, c.goldInk)
                .copy(fontFamily = FontFamily.Monospace),
        )
    }
}

/** Loading record: a vinyl disc that turns while spinning and keeps its angle otherwise. */
@Composable
fun LoadingRecord(spinning: Boolean, size: Dp) {
    val c = LocalKb.current
    // shownAngle holds the angle last copied from the transition. Once spinning turns false, the
    // disc keeps that angle. When spinning resumes, the disc jumps to the transition's current
    // angle, because the transition runs the whole time.
    val shownAngle = remember { mutableFloatStateOf(0f) }
    val transition = rememberInfiniteTransition(label = "record")
    // The animation makes one full turn every 1800ms at constant speed, restarting at 0°.
    val angle by transition.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
        label = "turn",
    )
    if (spinning) {
        shownAngle.floatValue = angle
    }
    Box(
        Modifier.size(size).background(c.deep800, RoundedCornerShape(18.dp))
            .padding(size * 0.06f),
        contentAlignment = Alignment.Center,
    ) {
        // The whole drawing rotates, so the grooves, label and shine below all turn together.
        Canvas(Modifier.size(size * 0.84f).rotate(shownAngle.floatValue)) {
            // r is the disc radius, taken from the smaller canvas side.
            val r = this.size.minDimension / 2f
            drawCircle(Color(0xFF0E070B), r)
            // Six faint groove rings step outward by 0.08r, from 0.53r (it = 0) to 0.93r (it = 5).
            repeat(6) {
                drawCircle(Color(0x33EBCB7C), r * (0.45f + (it + 1) * 0.08f), style = Stroke(1.2f))
            }
            // The label fills 0.34r, gets a gold rim 0.03r wide, and has a dark 0.05r spindle hole
            // drawn over its centre.
            drawCircle(c.hot, r * 0.34f)
            drawCircle(c.gold400, r * 0.34f, style = Stroke(r * 0.03f))
            drawCircle(Color(0xFF0E070B), r * 0.05f)
            // The shine spans −20° to +20° around the 3 o'clock direction. Its bounds start 0.12r
            // in and are 1.76r wide, so the arc is centred on the disc with radius 0.88r.
            drawArc(
                Color(0x40FFFFFF), -20f, 40f, false,
                topLeft = Offset(r * 0.12f, r * 0.12f),
                size = Size(r * 1.76f, r * 1.76f),
                style = Stroke(r * 0.10f),
            )
        }
    }
}

/** Lantern icon, lit or unlit. */
@Composable
fun Lantern(on: Boolean, size: Dp = 22.dp) {
    // The icon is drawn 0.8 × size wide and full size tall.
    Image(
        painterResource(
            if (on) R.drawable.lantern_lit else R.drawable.lantern_unlit,
        ),
        null,
        Modifier.size(size * 0.8f, size),
    )
}

/** Song card: optional cover, year, title, production and artist. */
@Composable
fun SongCard(
    year: String,
    title: String,
    artist: String,
    width: Dp,
    modifier: Modifier = Modifier,
    // Optional production line and frame highlight color.
    production: String? = null,
    highlight: Color? = null,
    // Optional content drawn above the year.
    cover: (@Composable () -> Unit)? = null,
) {
    val c = LocalKb.current
    // A highlight colour also thickens the frame from 2dp to 3dp. Cards at least 56dp wide get 6dp
    // of padding, and narrower cards get 2dp.
    Box(
        modifier
            .width(width)
            .background(c.cardPaper, RoundedCornerShape(9.dp))
            .border(
                if (highlight != null) 3.dp else 2.dp,
                highlight ?: c.cardFrame,
                RoundedCornerShape(9.dp),
            )
            .padding(if (width >= 56.dp) 6.dp else 2.dp),
    ) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            cover?.invoke()
            // One line, never ellipsized.
            BasicText(
                year,
                style = kbText(
                    when {
                        // The year size follows the card width: 130dp gives xxl, 80dp gives lg,
                        // 50dp gives sm and 40dp gives xs.
                        width > 120.dp -> KbType.xxl
                        width >= 66.dp -> KbType.lg
                        width >= 50.dp -> KbType.sm
                        else -> KbType.xs
                    },
                    FontWeight.Black, c.cardInk,
                ).copy(textAlign = TextAlign.Center),
                maxLines = 1,
            )
            // A gold rule half the card width and 2dp tall separates the year from the text below.
            Box(Modifier.width(width * 0.5f).size(width * 0.5f, 2.dp).background(c.gold500))
            // Cards narrower than 52dp show no title. At 48dp, only the year, production and
            // artist remain.
            if (width >= 52.dp) {
                BasicText(
                    title,
                    modifier = Modifier.padding(top = 3.dp),
                    style = kbText(
                        if (width > 120.dp) KbType.md else KbType.xs,
                        FontWeight.ExtraBold, c.cardInk,
                    ).copy(textAlign = TextAlign.Center),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
            // The production line appears only when one is passed.
            if (production != null) {
                BasicText(
                    production,
                    style = kbText(KbType.xs, FontWeight.Bold, c.cardInk2)
                        .copy(textAlign = TextAlign.Center),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // An empty artist string leaves out the artist line entirely.
            if (artist.isNotEmpty()) {
                BasicText(
                    artist,
                    style = kbText(KbType.xs, FontWeight.Normal, c.cardInk2)
                        .copy(textAlign = TextAlign.Center),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Brand row: the logo image followed by the game name.
 */
@Composable
fun Brand(name: String, logo: Dp = 40.dp) {
    val c = LocalKb.current
    // The logo and name sit side by side, vertically centred.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Image(painterResource(R.drawable.logo_shamseh), null, Modifier.size(logo))
        // A logo larger than 48dp switches the name from lg to xxl, so the text scales with the
        // logo.
        BasicText(
            name,
            modifier = Modifier.padding(start = 10.dp),
            style = kbText(
                if (logo > 48.dp) KbType.xxl else KbType.lg,
                FontWeight.Black, c.text,
            ),
        )
    }
}
