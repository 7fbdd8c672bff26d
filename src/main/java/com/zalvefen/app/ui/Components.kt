package com.zalvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ScreenHeader(
    eyebrow: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text column take all the space left over, so trailing content keeps
        // its natural width at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            SectionLabel(eyebrow)
            Text(
                text = title,
                color = ink,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                text = subtitle,
                color = muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
        // The spacer is added only with trailing content, so there is no stray gap without it.
        if (trailing != null) {
            Spacer(Modifier.size(12.dp))
            trailing()
        }
    }
}

@Composable
internal fun BrandMark(modifier: Modifier = Modifier, size: Int = 46) {
    // Corner radius and icon size scale with size, so the mark keeps its shape at any size. At the
    // default 46 the radius is about 14.7dp and the icon about 23.9dp. The border is given the
    // same shape as the clip so its outline follows the rounded corners.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size * 0.32f).dp))
            .background(Brush.linearGradient(listOf(Color(0xFFFFFEF9), Color(0xFFEFE5D2))))
            .border(1.dp, Brush.linearGradient(listOf(Color(0xE6FFFFFF), Color(0x33FFFFFF))), RoundedCornerShape((size * 0.32f).dp)),
        contentAlignment = Alignment.Center,
    ) {
        SparkleIcon(Modifier.size((size * 0.52f).dp), tint = sage)
    }
}

@Composable
internal fun NoteLine(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With top alignment, the 6dp top padding lowers the dot to sit beside the first line of
        // text rather than the top of the row. A 50 percent corner on a 4dp square makes a circle.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(4.dp)
                .clip(RoundedCornerShape(50))
                .background(sage.copy(alpha = 0.70f)),
        )
        Text(
            text = text,
            color = muted,
            fontSize = 11.5.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

@Composable
internal fun StatBlock(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = muted, fontSize = 10.sp, letterSpacing = 0.6.sp)
        Text(value, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 3.dp))
    }
}

@Composable
internal fun VerticalHairline(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(28.dp)
            .size(width = 1.dp, height = 28.dp)
            .background(hairLine),
    )
}
