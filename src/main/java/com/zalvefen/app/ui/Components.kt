/*
 * Shared Compose building blocks for the app's screens: headers, cards, stat blocks, pills, links,
 * buttons, text fields and a few shapes drawn on a Canvas. Each one takes its text, flags and
 * click callbacks as parameters and holds no state, so every change comes from the caller
 * recomposing with new values. They draw on common colour values referenced by name, such as ink,
 * muted, sage, sageDeep and hairLine, so the screens share one palette. Some build on others:
 * ScreenHeader puts a SectionLabel above its title, and BrandMark draws a SparkleIcon inside its
 * tile.
 */
package com.zalvefen.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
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
        // weight(1f) gives the text column all the width the trailing content leaves free, so long
        // titles wrap instead of pushing the trailing content off screen.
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
        // The 12dp gap is only added when there is trailing content, so a header without it has no
        // stray space on the right.
        if (trailing != null) {
            Spacer(Modifier.size(12.dp))
            trailing()
        }
    }
}

@Composable
internal fun BrandMark(modifier: Modifier = Modifier, size: Int = 46) {
    // Corner radius and icon size both scale with size: at the default 46 the corners are 46 ×
    // 0.32 = 14.72dp and the sparkle is 46 × 0.52 = 23.92dp. The border reuses the same rounded
    // shape so its outline follows the clipped corners.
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
    // Top alignment keeps the dot next to the first line when the note wraps onto several lines.
    Row(
        modifier = modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // RoundedCornerShape(50) rounds by 50 percent of the size, so the 4dp box becomes a round
        // dot.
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
    // The caller's modifier comes first, and the fixed 1 by 28dp size is applied after it.
    Box(
        modifier = modifier
            .size(width = 1.dp, height = 28.dp)
            .background(hairLine),
    )
}

@Composable
internal fun GlassBackground() {
    // Fills whatever space its parent gives it with a top-to-bottom gradient through three stops.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(milk, Color(0xFFF6EEDF), Color(0xFFEFE6D6)))))
}

/**
 * A rounded milky card. fillPrimary gives the brighter fill of a main card; false leaves a lighter
 * wash for secondary notes.
 */
@Composable
internal fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Dp = 18.dp,
    fillPrimary: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // The order matters: the clip comes before the background, so the fill stays inside the
    // rounded corners. The border is drawn after the fill, on top of it, and the padding comes
    // last, so content is inset from the border. fillMaxWidth is applied after the caller's
    // modifier, so the card always spans the width its parent offers.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (fillPrimary) Brush.verticalGradient(listOf(Color(0xF2FFFDF8), Color(0xD9FFF8EC))) else SolidColor(Color(0x59FFFDF8)))
            .border(1.dp, hairLine, shape)
            .padding(padding),
        content = content,
    )
}

/** A four-pointed star, drawn to fill the modifier's size. */
@Composable
internal fun SparkleIcon(modifier: Modifier = Modifier, tint: Color = sage) {
    Canvas(modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Each curve uses the centre as its control point, which pulls the edges between the four
        // tips inward. On a 24 by 24 canvas the outline runs from (12,0) to (24,12) to (12,24) to
        // (0,12) and back to (12,0), each segment bent toward (12,12).
        val path = Path().apply {
            moveTo(cx, 0f)
            quadraticTo(cx, cy, size.width, cy)
            quadraticTo(cx, cy, cx, size.height)
            quadraticTo(cx, cy, 0f, cy)
            quadraticTo(cx, cy, cx, 0f)
            close()
        }
        drawPath(path, tint)
    }
}

/** An outlined circle with a plus inside, sizeDp wide. */
@Composable
internal fun AddCircleGlyph(color: Color, sizeDp: Int) {
    Canvas(Modifier.size(sizeDp.dp)) {
        // The stroke is 9 percent of the shorter side. The radius is half the side minus the full
        // stroke, so the ring stays inside the canvas. For a 24-pixel canvas the stroke is 2.16
        // and r is 12 − 2.16 = 9.84.
        val stroke = size.minDimension * 0.09f
        val r = size.minDimension / 2f - stroke
        drawCircle(color, radius = r, style = Stroke(stroke))
        // Each arm of the plus reaches half the radius from the centre on both sides, 4.92 pixels
        // in the 24-pixel example. The first line is horizontal and the next is vertical.
        drawLine(color, center.copy(x = center.x - r * 0.5f), center.copy(x = center.x + r * 0.5f), stroke)
        drawLine(color, center.copy(y = center.y - r * 0.5f), center.copy(y = center.y + r * 0.5f), stroke)
    }
}

/**
 * A small rounded label. filled paints it in color with white text, otherwise a tint of color;
 * running adds a dot before the text.
 */
@Composable
internal fun Pill(text: String, color: Color, filled: Boolean = false, running: Boolean = false) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (filled) color else color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (running) {
            // When the pill is filled the dot turns white, like the text, so it stays visible
            // against the solid colour.
            Box(Modifier.padding(end = 5.dp).size(6.dp).clip(CircleShape).background(if (filled) Color.White else color))
        }
        Text(text, color = if (filled) Color.White else color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun TextLink(text: String, onClick: () -> Unit, color: Color = sageDeep) {
    // The clip comes before clickable, which keeps the press ripple inside the rounded 8dp
    // corners. The padding comes after clickable, so the 4dp margin around the text also responds
    // to taps.
    Text(
        text = text,
        color = color,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 4.dp),
    )
}

@Composable
internal fun SectionLabel(text: String) {
    Text(text, color = muted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
}

@Composable
internal fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, accent: Color = sage) {
    // The modifiers go in the same order as in TextLink: clip, then fill, then clickable, then
    // padding. The whole padded, rounded area is the tap target, and the ripple stays inside the
    // 18dp corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val shape = RoundedCornerShape(18.dp)
    // When enabled is false, clickable ignores taps and the text switches to the muted colour. The
    // background and border stay the same.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0x66FFFFFF))
            .border(1.dp, Color(0x2E6B5B45), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) softInk else muted, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
    }
}

/** An outlined text field in the app's colours, with an optional label above it. */
@Composable
internal fun MilkyField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    placeholder: String = "",
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The label is a separate Text above the field rather than the field's own label slot, so it
    // does not move into the outline when the field gains focus.
    Column(Modifier.fillMaxWidth()) {
        if (label != null) {
            Text(label, color = mochaInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
        }
        // The trailing slot is passed on as the field's trailing icon, and null leaves it out. The
        // colours override only the text, border and cursor colours. Every other colour keeps the
        // OutlinedTextFieldDefaults value.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder, color = muted, fontSize = 13.sp) },
            trailingIcon = trailing,
            singleLine = singleLine,
            minLines = minLines,
            keyboardOptions = keyboardOptions,
            visualTransformation = visualTransformation,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ink,
                unfocusedTextColor = ink,
                focusedBorderColor = sage,
                unfocusedBorderColor = Color(0x2E6B5B45),
                cursorColor = sageDeep,
            ),
        )
    }
}
