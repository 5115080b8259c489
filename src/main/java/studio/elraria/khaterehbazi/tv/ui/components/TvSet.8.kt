package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import studio.elraria.khaterehbazi.tv.ui.theme.kbText

// ScenePlate composable: a framed title card with its kind tag, year, title, and the
// latin name and director lines.
@Composable
fun ScenePlate(
    kind: String?,
    kindIcon: Int?,
    title: String,
    latin: String?,
    directorLabel: String,
    director: String?,
    year: String,
    yearSub: String?,
    paper: Color,
    ink: Color,
    gold: Color,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomEnd = 14.dp, bottomStart = 14.dp)
    // The shadow comes before the background and both use the same shape, so the shadow follows
    // the uneven corners. Padding comes last, so it sits inside the paper.
    Column(
        modifier = modifier
            .shadow(10.dp, shape)
            .background(paper, shape)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (kindIcon != null) {
                Image(
                    painter = painterResource(kindIcon),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    colorFilter = ColorFilter.tint(gold),
                )
            }
            // Only null hides the tag. An empty string still gets a slot and its 5dp gap, unlike
            // latin and director, which are hidden when blank.
            if (kind != null) {
                BasicText(
                    text = kind,
                    style = kbText(12.sp, FontWeight.ExtraBold, gold),
                )
            }
            // The weighted spacer takes all free width, pushing the year and its sub-line to the
            // row's far end.
            Spacer(Modifier.weight(1f))
            // Year stamp — large, bold numeral beside the kind tag.
            BasicText(
                text = year,
                style = kbText(22.sp, FontWeight.Black, ink).copy(lineHeight = 26.sp),
            )
            if (yearSub != null) {
                BasicText(
                    text = yearSub,
                    style = kbText(12.sp, FontWeight.Bold, ink.copy(alpha = 0.6f)),
                )
            }
        }
        // Title — smaller type for long titles, kept to one line.
        BasicText(
            text = title,
            style = kbText(if (title.length <= 18) 20.sp else 16.sp, FontWeight.Black, ink)
                .copy(lineHeight = 25.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!latin.isNullOrBlank()) {
                // weight(1f, fill = false) lets the latin name shrink and ellipsize when space
                // runs short, so the director stays visible. Without fill = false it would claim
                // all the remaining width even when short.
                BasicText(
                    text = latin,
                    modifier = Modifier.weight(1f, fill = false),
                    style = kbText(12.sp, FontWeight.SemiBold, ink.copy(alpha = 0.7f)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The extra 6dp gap appears only when both lines show. It adds to the two 5dp row
            // gaps, so 16dp separates latin from the label.
            if (!latin.isNullOrBlank() && !director.isNullOrBlank()) {
                Spacer(Modifier.width(6.dp))
            }
            if (!director.isNullOrBlank()) {
                BasicText(
                    text = directorLabel,
                    style = kbText(12.sp, FontWeight.Bold, ink.copy(alpha = 0.7f)),
                )
                // The director has no weight, so the latin name gives up width first.
                BasicText(
                    text = director,
                    style = kbText(13.sp, FontWeight.ExtraBold, ink),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
