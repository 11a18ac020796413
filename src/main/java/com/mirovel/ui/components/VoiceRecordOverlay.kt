/*
 * Draws a full-screen overlay for voice recording: a dimmed backdrop, an animated glow with
 * orbiting coloured dots around the floating button's position, and four wavy lines across the
 * middle whose height follows the input volume. Two infinite clocks drive the motion. The glow
 * uses `glowPhase` and the waves use `waveTime`. A spring-smoothed copy of `volumeLevel` drives
 * dot size, ring radius, wave amplitude and stroke width. Every colour's alpha is multiplied by
 * `alpha` so the whole layer fades together.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirovel.ui.theme.TaskColors
import com.mirovel.ui.theme.lxgwWenKaiFamily
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun VoiceRecordOverlay(
    isVisible: Boolean,
    volumeLevel: Float,
    fabOffsetX: Int = 0,
    modifier: Modifier = Modifier
) {
    // When hidden, nothing is composed, so the transitions below are not kept alive.
    if (!isVisible) return

    val infiniteTransition = rememberInfiniteTransition(label = "voiceOverlay")

    // Runs 200π radians in 500 s, which is one full sine cycle every 5 s. Because 200π is a
    // multiple of 2π, the restart is seamless.
    val glowPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 200f * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(500_000, easing = LinearEasing),
            RepeatMode.Restart
        ),
        label = "glowPhase"
    )

    // Runs 200π radians in 200 s. The wave code multiplies this by 1.2, 0.7 and 3.5, giving 240π,
    // 140π and 700π at the end of a cycle, all multiples of 2π, so the restart causes no jump.
    val waveTime by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 200f * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(200_000, easing = LinearEasing),
            RepeatMode.Restart
        ),
        label = "waveTime"
    )

    val alpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = tween(300), label = "overlayAlpha"
    )

    // The spring softens jumps in the raw level, so the dots and lines grow and shrink smoothly.
    // Every size below scales linearly with this value.
    val smoothVolume by animateFloatAsState(
        targetValue = volumeLevel,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "smoothVolume"
    )

    // Order matters. Indices 0 and 1 colour the inner ring, 2 and 3 the outer ring, and wave k
    // uses `colors[k]`, so at least four entries are required.
    val colors = remember {
        listOf(
            TaskColors.coralLight,
            TaskColors.mintLight,
            TaskColors.skyLight,
            TaskColors.amberLight
        )
    }

    val density = LocalDensity.current
    // These paddings and the radius place the glow over the button. They are converted to pixels
    // here because the Canvas works in pixels.
    val fabBottomPadding = with(density) { 110.dp.toPx() }
    val fabEndPadding = with(density) { 24.dp.toPx() }
    val fabRadius = with(density) { 34.dp.toPx() }

    // `fabOffsetX` is read as dp, so a positive value moves the glow centre right.
    val fabOffsetPx = with(density) { fabOffsetX.dp.toPx() }

    val verticalLift = with(density) { 50.dp.toPx() }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = alpha * 0.5f))
        )

        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val centerX = w / 2f
            val centerY = h / 2f - verticalLift

            // For example, with a width of 1080 px and a density of 2.625, the result is 1080 − 63
            // − 89.25 = 927.75 px, plus the offset.
            val fabCenterX = w - fabEndPadding - fabRadius + fabOffsetPx
            val fabCenterY = h - fabBottomPadding - fabRadius

            // The glow is drawn first, so the wave lines paint over it where they overlap.
            drawFabGlow(fabCenterX, fabCenterY, glowPhase, smoothVolume, colors, alpha)
            drawWaveLines(centerX, centerY, w, waveTime, smoothVolume, colors, alpha)
        }

        Text(
            text = "松开手指，结束酝酿",
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 22.sp,
                fontFamily = lxgwWenKaiFamily,
                letterSpacing = 3.sp
            ),
            color = Color.White.copy(alpha = alpha * 0.85f),
            fontWeight = FontWeight.Normal,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 70.dp)
        )
    }
}

/**
 * All radii here are raw pixels and do not scale with density.
 */
private fun DrawScope.drawFabGlow(
    cx: Float, cy: Float, phase: Float,
    volume: Float, colors: List<Color>, alpha: Float
) {
    // With `volume` at 0, this ranges from 0.8 to 1.0. With `volume` at 1, it ranges from 0.9 to
    // 1.1, so louder input enlarges the halo and both rings.
    val breathe = 0.9f + sin(phase) * 0.1f + volume * 0.1f
    val baseRadius = 70f * breathe

    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color.White.copy(alpha = alpha * 0.2f),
                Color.White.copy(alpha = alpha * 0.05f),
                Color.Transparent
            ),
            center = Offset(cx, cy),
            radius = baseRadius
        ),
        radius = baseRadius,
        center = Offset(cx, cy)
    )

    val ring1Radius = 120f * breathe
    val dotRadius1 = 14f + volume * 6f
    val ring1Colors = listOf(colors[0], colors[1])

    for (i in ring1Colors.indices) {
        // Adding i·π places the two dots on opposite sides. They orbit together as the phase
        // grows.
        val angle = phase + i * PI.toFloat()
        val dotX = cx + cos(angle) * ring1Radius
        val dotY = cy + sin(angle) * ring1Radius

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    ring1Colors[i].copy(alpha = alpha * 0.7f),
                    ring1Colors[i].copy(alpha = alpha * 0.25f),
                    Color.Transparent
                ),
                center = Offset(dotX, dotY),
                radius = dotRadius1 * 2.5f
            ),
            radius = dotRadius1 * 2.5f,
            center = Offset(dotX, dotY)
        )
        // A solid core at half the dot radius is drawn over a soft halo of 2.5 times the radius.
        drawCircle(
            color = ring1Colors[i].copy(alpha = alpha * 0.85f),
            radius = dotRadius1 * 0.5f,
            center = Offset(dotX, dotY)
        )
    }

    val ring2Radius = 155f * breathe
    val dotRadius2 = 12f + volume * 5f
    val ring2Colors = listOf(colors[2], colors[3])

    for (i in ring2Colors.indices) {
        // The outer ring turns the opposite way at 0.8 times the speed. The +π/2 offset means that
        // at phase 0 its dots sit above and below while the inner dots sit left and right.
        val angle = -phase * 0.8f + i * PI.toFloat() + PI.toFloat() / 2f
        val dotX = cx + cos(angle) * ring2Radius
        val dotY = cy + sin(angle) * ring2Radius

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    ring2Colors[i].copy(alpha = alpha * 0.6f),
                    ring2Colors[i].copy(alpha = alpha * 0.2f),
                    Color.Transparent
                ),
                center = Offset(dotX, dotY),
                radius = dotRadius2 * 2.5f
            ),
            radius = dotRadius2 * 2.5f,
            center = Offset(dotX, dotY)
        )
        drawCircle(
            color = ring2Colors[i].copy(alpha = alpha * 0.8f),
            radius = dotRadius2 * 0.5f,
            center = Offset(dotX, dotY)
        )
    }
}

private fun DrawScope.drawWaveLines(
    centerX: Float, centerY: Float, canvasWidth: Float,
    time: Float, volume: Float, colors: List<Color>, alpha: Float
) {
    // The lines span 75% of the width, centred. There are 150 segments, so the loop visits 151
    // points with the last at the right edge.
    val waveWidth = canvasWidth * 0.75f
    val startX = centerX - waveWidth / 2f
    val pointCount = 150
    val dx = waveWidth / pointCount

    val baseBreath = 0.15f
    val volumeDrive = 1.0f * volume
    // `ampFactor` is 0.15 when silent, so lines still breathe faintly. At a volume of 1 it is
    // 1.15.
    val ampFactor = baseBreath + volumeDrive

    // A low volume pulls the four lines' vertical offsets toward the centre.
    val spreadFactor = 0.3f + volume * 0.7f

    val waveConfigs = listOf(
        WaveConfig(40f, 1.8f, 0f, -30f, 4.5f),
        WaveConfig(32f, 2.3f, PI.toFloat() / 2f, -10f, 4f),
        WaveConfig(36f, 1.5f, PI.toFloat(), 10f, 4f),
        WaveConfig(28f, 2.6f, PI.toFloat() * 3f / 2f, 30f, 4.5f)
    )

    // Each of the four configs becomes one open path drawn with the colour at its index.
    for (config in waveConfigs.withIndex()) {
        val (idx, wave) = config
        val path = Path()
        var started = false

        val strokeW = wave.strokeWidth * (0.7f + volume * 0.6f)

        for (i in 0..pointCount) {
            val x = startX + i * dx
            val progress = i.toFloat() / pointCount

            // This envelope is 0 at both ends and 1 in the middle. It pins every line's ends to
            // `centerY` and lets the waves swell toward the centre.
            val baseWave = sin(progress * PI.toFloat())

            val y1 = sin(
                time * 1.2f + wave.frequency * progress * 2f * PI.toFloat() + wave.phaseOffset
            ) * wave.amplitude

            val y2 = sin(
                time * 0.7f + wave.frequency * progress * 1.4f * PI.toFloat() * 2f + wave.phaseOffset * 0.6f
            ) * wave.amplitude * 0.3f

            // This fast ripple is scaled by `volume`, so it disappears in silence.
            val y3 = sin(
                time * 3.5f + progress * 4f * PI.toFloat() + wave.phaseOffset * 1.3f
            ) * wave.amplitude * 0.4f * volume

            val combinedY = (y1 + y2 + y3) * ampFactor
            // At progress 0.5 with a volume of 0, the baseWave is 1, `y3` is 0 and `spreadFactor`
            // is 0.3. The result is y = centerY + 0.3·ySpread + 0.15·(y1 + y2).
            val y = centerY + wave.ySpread * baseWave * spreadFactor + combinedY * baseWave

            // Only the first point starts the path. Every later point adds a straight segment.
            if (!started) {
                path.moveTo(x, y)
                started = true
            } else {
                path.lineTo(x, y)
            }
        }

        // The opacity rises from 0.7 when silent to 0.95 at a volume of 1, before the overlay
        // alpha is applied.
        drawPath(
            path = path,
            color = colors[idx].copy(alpha = alpha * (0.7f + volume * 0.25f)),
            style = Stroke(width = strokeW, cap = StrokeCap.Round)
        )
    }
}
