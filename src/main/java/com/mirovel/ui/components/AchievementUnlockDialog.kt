/*
 * Shows a full-screen celebration dialog when an achievement unlocks, then closes it by calling
 * onDismiss. A single LaunchedEffect runs the whole sequence over a set of Animatable values. It
 * dims the background, sweeps a shimmer across the badge, fades the badge from grey to the
 * achievement colours, then shows confetti, fades in the text, pops the badge and starts a
 * three-second timer. The composables read those Animatable values during composition or drawing,
 * so every frame of the animation recomposes or redraws the overlay. ConfettiEffect runs its own
 * one-shot particle animation once the reveal is done, and lerpColor blends each colour from grey
 * to its final value.
 */
package com.mirovel.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.mirovel.ui.screens.museum.Achievement
import com.mirovel.ui.screens.museum.AchievementTier
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ============== Achievement Unlock Celebration Dialog ==============
 *
 * Full-screen overlay with ambient glow + confetti + badge and texts
 *
 * Animation choreography:
 *   Phase 1: bgAlpha transparent → 0.70 over 400ms
 *   Phase 2: shimmer sweep runs in parallel with the colour reveal
 *   Phase 3: Cold grey → achievement colours over 800ms, then confetti + text fade-in + badge pop
 *   Phase 4: Auto-dismiss 3s after the reveal
 */

// Gold text color for the "成就解锁" hint
private val GoldText = Color(0xFFDAA520)

// Brighter gold — achievement name, shimmer highlight and confetti
private val GoldTextBright = Color(0xFFFFD700)

/**
 * onDismiss can be called by a tap on the overlay, by the dialog's dismiss request, or by the
 * timer. The timer only stops if the caller removes this composable from composition in response;
 * otherwise a tap is still followed by a second, timed call.
 */
@Composable
fun AchievementUnlockDialog(
    achievement: Achievement,
    onDismiss: () -> Unit
) {
    // `key(achievement.id)` recreates the content per achievement so all
    // animation state (LaunchedEffect, rememberInfiniteTransition) starts fresh.
    key(achievement.id) {
        AchievementUnlockDialogContent(achievement, onDismiss)
    }
}

/**
 * Each Animatable is read during composition or inside drawBehind, so every animation frame
 * recomposes or redraws only the parts that read it.
 */
@Composable
private fun AchievementUnlockDialogContent(
    achievement: Achievement,
    onDismiss: () -> Unit
) {
    // ── Animation state ──
    val bgAlpha = remember { Animatable(0f) }
    // Starts at 1 rather than 0, so the badge is visible at full size while it is still grey; the
    // later pop only overshoots and settles back.
    val badgeScale = remember { Animatable(1f) }
    // 0 means cold grey and 1 means full achievement colours; this value feeds all four lerpColor
    // calls and switches on the glow pulse.
    val colorReveal = remember { Animatable(0f) }
    // Every text colour and the tier pill multiply their alpha by this value, so all of them fade
    // in together.
    val textAlpha = remember { Animatable(0f) }
    // Once this is true, ConfettiEffect enters composition and starts its own animation; nothing
    // sets it back to false except the reset at the start of the effect.
    var showConfetti by remember { mutableStateOf(false) }
    // At -0.3 the streak is fully off the badge, and drawBehind draws nothing outside -0.2..1.2,
    // so the badge starts with no streak.
    val shimmerProgress = remember { Animatable(-0.3f) }

    // Tier-based border color
    val tierBorderColor = when (achievement.tier) {
        AchievementTier.BRONZE -> Color(0xFFCD7F32)
        AchievementTier.SILVER -> Color(0xFFC0C0C0)
        AchievementTier.GOLD -> Color(0xFFFFD700)
    }

    // Coroutine scope for launching parallel animation pipelines.
    val scope = rememberCoroutineScope()

    // Runs once per achievement id; snapTo() resets every animation before the sequence starts.
    LaunchedEffect(achievement.id) {
        // ── Reset ──
        bgAlpha.snapTo(0f)
        badgeScale.snapTo(1f)
        colorReveal.snapTo(0f)
        textAlpha.snapTo(0f)
        shimmerProgress.snapTo(-0.3f)
        showConfetti = false

        // Phase 1 — sequential: cover existing content
        bgAlpha.animateTo(0.70f, tween(400))
        // A short pause between the dim finishing and the shimmer starting.
        delay(150)

        // ── Phase 2+3 — Parallel: shimmer repeats while colour unveils simultaneously ──
        scope.launch {
            // Launched in the remembered scope so the main sequence does not wait for it. Each
            // pass snaps back to -0.3 first, so every sweep starts off the badge: 5 × 280 ms.
            repeat(5) {
                shimmerProgress.snapTo(-0.3f)
                shimmerProgress.animateTo(1.3f, tween(280, easing = LinearEasing))
            }
        }   // 5 loops ≈ 1.4s
        // The colour reveal starts 200 ms into the shimmer and lasts 800 ms, so it finishes about
        // 1000 ms in, while the shimmer runs until about 1400 ms.
        delay(200)                                        // slight offset

        // animateTo suspends until it finishes, so the confetti, text and badge pop all wait for
        // the full reveal.
        colorReveal.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
        showConfetti = true

        // Text fade-in and badge spring-scale in parallel
        scope.launch { textAlpha.animateTo(1f, tween(600)) }
        // A 150 ms tween overshoots to 1.15, then a bouncy spring returns to 1 and oscillates
        // around it before settling.
        scope.launch {
            badgeScale.animateTo(1.15f, tween(150))
            badgeScale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
        }

        // Phase 4 — Auto-dismiss after 3s
        delay(3000)
        // Counting from the start of the effect, this runs after 400 + 150 + 200 + 800 + 3000 =
        // 4550 ms.
        onDismiss()
    }

    // ── Infinite glow pulse (always running, amplitude controlled by colorReveal) ──
    val infiniteTransition = rememberInfiniteTransition("glow")
    // The target stays at 1 until colorReveal reaches 1, so the pulse has no amplitude during the
    // grey phase. After that it breathes between 1 and 1.06, taking 1200 ms each way.
    val glowScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = if (colorReveal.value >= 1f) 1.06f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowPulse"
    )

    // ── Interpolate colors based on reveal ──
    val coldLight = Color(0xFFBDBDBD)      // grey before the reveal
    val coldDark = Color(0xFF757575)
    val coldBorder = Color(0xFF9E9E9E)
    val coldIconTint = Color(0xFF9E9E9E)

    // These are recomputed on every recomposition from colorReveal.value; at 0.5, each channel
    // sits halfway between the grey and the target colour.
    val currentLight = lerpColor(coldLight, achievement.colorLight, colorReveal.value)
    val currentDark = lerpColor(coldDark, achievement.colorDark, colorReveal.value)
    val currentBorder = lerpColor(coldBorder, tierBorderColor, colorReveal.value)
    val currentIconTint = lerpColor(coldIconTint, Color.White, colorReveal.value)

    // ── Dialog ──
    val dialogProperties = DialogProperties(
        usePlatformDefaultWidth = false
    )

    // Turning off usePlatformDefaultWidth lets the inner Box fill the whole window;
    // onDismissRequest handles back presses and outside dismiss requests.
    Dialog(
        onDismissRequest = onDismiss,
        properties = dialogProperties
    ) {
        // Full-screen ambient overlay — NOT centered card
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = bgAlpha.value))
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() }
                ) { onDismiss() },
            contentAlignment = Alignment.Center
        ) {
            // Confetti layer (behind content)
            if (showConfetti) {
                // Declared before the Column, so the confetti draws underneath the badge and text;
                // this Box centres the fixed-size confetti canvas.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // ConfettiEffect only reads these colours inside remember on its first
                    // composition, so later changes do not recolour existing particles.
                    ConfettiEffect(
                        color1 = achievement.colorLight,
                        color2 = achievement.colorDark,
                        tierColor = tierBorderColor
                    )
                }
            }

            // ── Transparent content — NOT a card, no borders/shadow ──
            // Content sits directly on the ambient overlay.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
            ) {
                // Badge — glow halo, tier ring and icon
                // glowScale (infinite pulse) × badgeScale (entry pop) for layered breath
                Box(contentAlignment = Alignment.Center) {
                    // Warm ambient halo — soft "light bloom" around the icon
                    Box(
                        modifier = Modifier
                            .size(140.dp)
                            .scale(badgeScale.value * glowScale)
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    colors = listOf(
                                        currentLight.copy(alpha = 0.50f),
                                        currentLight.copy(alpha = 0.15f),
                                        Color.Transparent
                                    )
                                )
                            )
                    )

                    // Tier accent ring — colored by tier
                    Box(
                        modifier = Modifier
                            .size(96.dp)
                            .scale(badgeScale.value)
                            .border(3.dp, currentBorder, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The ring is 96 dp with a 3 dp border, so this 90 dp disc (96 − 2 × 3)
                        // exactly fills the area inside the border.
                        Box(
                            modifier = Modifier
                                .size(90.dp)
                                .clip(CircleShape)
                                .background(
                                    brush = Brush.linearGradient(
                                        colors = listOf(currentLight, currentDark.copy(alpha = 0.70f))
                                    )
                                )
                                .drawBehind {
                                    // Shimmer sweep — bright diagonal streak
                                    // passes across the badge like light catching metallic surface.
                                    // Only drawn while the progress is between -0.2 and 1.2.
                                    val shimT = shimmerProgress.value
                                    // Outside this range the streak's gradient band would lie
                                    // fully off the badge, so drawing is skipped.
                                    if (shimT > -0.2f && shimT < 1.2f) {
                                        // The band is 35% of the width, and span lets it travel
                                        // from fully left to fully right. For a 100 px badge,
                                        // stripW = 35 and span = 170. At shimT 0.5, startX = 50
                                        // and the band runs from 15 to 85. At 1.2, startX = 169,
                                        // which is past the edge.
                                        val stripW = size.width * 0.35f
                                        val span = size.width + stripW * 2
                                        val startX = shimT * span - stripW

                                        // The rect covers the whole disc, but the gradient's edge
                                        // stops are transparent, and with clamped tiling
                                        // everything outside start..end stays transparent. The
                                        // earlier clip keeps the band inside the circle, and the
                                        // icon is drawn over it.
                                        drawRect(
                                            brush = Brush.linearGradient(
                                                colors = listOf(
                                                    Color.Transparent,
                                                    Color.White.copy(alpha = 0.6f),
                                                    GoldTextBright.copy(alpha = 0.8f),
                                                    Color.White.copy(alpha = 0.6f),
                                                    Color.Transparent
                                                ),
                                                start = Offset(startX - stripW, 0f),
                                                end = Offset(startX + stripW, size.height)
                                            )
                                        )
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The tint moves from grey to white with colorReveal; the icon gets no
                            // content description.
                            Icon(
                                imageVector = achievement.icon,
                                contentDescription = null,
                                modifier = Modifier.size(44.dp),
                                tint = currentIconTint
                            )
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                // "成就解锁" hint above the name — very small, faded
                Text(
                    text = "— 成就解锁 —",
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 6.sp
                    ),
                    color = GoldText.copy(alpha = textAlpha.value * 0.7f)
                )

                Spacer(Modifier.height(8.dp))

                // Achievement name — biggest text, bright gold
                Text(
                    text = achievement.name,
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp
                    ),
                    color = GoldTextBright.copy(alpha = textAlpha.value)
                )

                Spacer(Modifier.height(6.dp))

                // Tier label — small pill tag
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = tierBorderColor.copy(alpha = textAlpha.value * 0.25f),
                    modifier = Modifier.graphicsLayer { alpha = textAlpha.value }
                ) {
                    // The label text uses the full tier colour, and its fade comes from the
                    // Surface's graphicsLayer alpha. The pill background is faded by both, so its
                    // alpha is textAlpha² × 0.25, e.g. 0.0625 when textAlpha is 0.5.
                    Text(
                        text = achievement.tier.label,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = tierBorderColor,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                    )
                }

                Spacer(Modifier.height(10.dp))

                // Achievement description — softer, muted white
                Text(
                    text = achievement.description,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.White.copy(alpha = textAlpha.value * 0.6f),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

// ──────────────────────────────────────────────────────────
// Confetti Particle Effect
// 80 particles drawn with drawBehind fly outward from the center while
// particleProgress animates 0→1; showParticles removes the overlay
// once the animation has finished.
// ──────────────────────────────────────────────────────────

@Composable
private fun ConfettiEffect(
    color1: Color,
    color2: Color,
    tierColor: Color
) {
    // The particle count used by List below.
    val particleCount = 80
    // The particles are built only on the first composition, seeded from the current time, so each
    // unlock gets a different scatter.
    val particles = remember {
        val random = kotlin.random.Random(System.currentTimeMillis().toInt())
        val colors = listOf(color1, color2, tierColor, Color.White, GoldTextBright,
            Color(0xFFFF6B6B), Color(0xFF4ECDC4))
        // Each particle gets a direction from 0–360°, a travel of 200–600 px at full progress, a
        // size of 8–22 px and a horizontal drift of ±40 px.
        List(particleCount) {
            ConfettiParticle(
                angle = random.nextFloat() * 360f,
                speed = 200f + random.nextFloat() * 400f,
                size = 8f + random.nextFloat() * 14f,
                color = colors[random.nextInt(colors.size)],
                isRect = random.nextBoolean(),
                drift = (random.nextFloat() - 0.5f) * 80f
            )
        }
    }

    // Runs from 0 to 1 once; every particle position, alpha and size is derived from this single
    // value.
    val particleProgress = remember { Animatable(0f) }
    // Once false, the confetti Box leaves composition and nothing is drawn any more.
    var showParticles by remember { mutableStateOf(true) }

    // The Unit key runs this once per entry into composition; the easing makes particles move fast
    // at first and slow near the end.
    LaunchedEffect(Unit) {
        particleProgress.animateTo(1f, tween(2800, easing = LinearOutSlowInEasing))
        showParticles = false   // hide overlay after animation
    }

    if (showParticles) {
        // A fixed 600 dp canvas shifted 80 dp upward; particles travelling past its bounds are
        // still drawn, since nothing clips them.
        Box(
            modifier = Modifier
                .size(600.dp)
                .offset(y = (-80).dp)
                .drawBehind {
                // cx and cy read DrawScope.size, which must happen here, because the local size
                // declared inside the loop shadows it.
                val cx = size.width / 2f
                val cy = size.height / 2f
                val t = particleProgress.value

                particles.forEach { p ->
                    val rad = p.angle * Math.PI.toFloat() / 180f
                    // Distance grows linearly with progress, e.g. speed 400 at t = 0.5 gives 200
                    // px from the centre.
                    val dist = p.speed * t
                    val x = cx + kotlin.math.cos(rad) * dist + p.drift * t
                    // Subtracting 60 × t lifts every particle 60 px by the end, on top of its
                    // radial motion.
                    val y = cy + kotlin.math.sin(rad) * dist - 60f * t
                    // Fades quadratically: alpha is 0.25 at t = 0.5 and 0.01 at t = 0.9.
                    val alpha = ((1f - t) * (1f - t)).coerceIn(0f, 1f)
                    // Scale goes from 1.3 at t = 0 to 0.9 at t = 1.
                    val size = p.size * (1.3f - t * 0.4f)

                    // Given the alpha curve, this skips all drawing once t passes 0.9.
                    if (alpha > 0.01f) {
                        // Rect particles are size wide and twice as tall, centred on (x, y).
                        if (p.isRect) {
                            drawRect(
                                color = p.color.copy(alpha = alpha),
                                topLeft = Offset(x - size / 2, y - size * 1f),
                                size = Size(size, size * 2f)
                            )
                        } else {
                            // Circle particles use size as the radius, so their diameter is twice
                            // the width of a rect particle.
                            drawCircle(
                                color = p.color.copy(alpha = alpha),
                                radius = size,
                                center = Offset(x, y)
                            )
                        }
                    }
                }
            }
        )
    }
}

// ──────────────────────────────────────────────────────────
// Helper
// ──────────────────────────────────────────────────────────

// Per-channel linear interpolation between two colors; fraction is clamped to 0..1.
private fun lerpColor(start: Color, end: Color, fraction: Float): Color {
    // Each channel, including alpha, is interpolated linearly; e.g. red 0.2 → 0.8 at f = 0.25
    // gives 0.35. Values below 0 or above 1 return start or end.
    val f = fraction.coerceIn(0f, 1f)
    return Color(
        red = start.red + (end.red - start.red) * f,
        green = start.green + (end.green - start.green) * f,
        blue = start.blue + (end.blue - start.blue) * f,
        alpha = start.alpha + (end.alpha - start.alpha) * f
    )
}
