/*
 * Shows a centered logo, app name and tagline on a light background, then calls onSplashFinished
 * when one 1800 ms linear progress value reaches 1. Every animated value is derived from that
 * progress. The logo grows and fades in over the first 80% of it. Both text lines fade in and rise
 * together between 0.25 and 0.7.
 */
package com.mirovel.ui.screens.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirovel.R
import kotlin.ranges.coerceIn

@Composable
fun SplashScreen(
    onSplashFinished: () -> Unit
) {
    // 单一进度驱动，所有动画从这里推导，节奏同步
    val splashProgress = remember { Animatable(0f) }

    // 启动动画并在结束后通知外部切换界面
    LaunchedEffect(Unit) {
        // animateTo suspends until the value reaches 1f, so the callback below runs only after the
        // full 1800 ms; if the screen leaves composition first, the effect is cancelled and the
        // callback never runs.
        splashProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 1800, easing = LinearEasing)
        )
        onSplashFinished()
    }

    // Reading the value here makes this composable recompose on every animation frame, which
    // recomputes all of the derived values below.
    val progress = splashProgress.value

    // Logo: 在前 80% 进度内从 0.8 放大到 1.05，并从半透明淡入
    val logoProgress = (progress / 0.8f).coerceIn(0f, 1f)
    // Maps the eased 0..1 value to a scale of 0.8..1.05: 0.8 at progress 0, and 1.05 from progress
    // 0.8 onward because of the clamp above.
    val logoScale = EaseOutCubic.transform(logoProgress) * 0.25f + 0.8f
    // Same curve, but for alpha from 0.5 up to 1.0, so the logo never starts fully invisible.
    val logoAlpha = EaseOutCubic.transform(logoProgress) * 0.5f + 0.5f

    // 文字: 从 0.25 开始淡入上移，持续到 0.7
    val textStart = 0.25f
    val textEnd = 0.7f
    // Normalizes the 0.25..0.7 window to 0..1, for example progress 0.475 gives 0.5; clamping
    // keeps the text hidden before 0.25 and at its final state after 0.7.
    val textProgress = ((progress - textStart) / (textEnd - textStart)).coerceIn(0f, 1f)
    val textEasing = EaseOutCubic.transform(textProgress)
    val textAlpha = textEasing
    // The offset shrinks from 20 dp to 0 as the eased value goes to 1.
    val textOffsetYDp = (1f - textEasing) * 20f

    // 从资源加载 Quicksand Bold 字体
    val quicksandFamily = remember {
        // remember keeps one FontFamily instance across the per-frame recompositions.
        FontFamily(
            Font(R.font.quicksand_bold, FontWeight.Bold)
        )
    }

    // 背景
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFDFBF7)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo
            Image(
                painter = painterResource(id = R.drawable.ic_launcher_foreground),
                contentDescription = "Timeflow",
                modifier = Modifier
                    .size(120.dp)
                    .graphicsLayer {
                        scaleX = logoScale
                        scaleY = logoScale
                        // Scaling in graphicsLayer does not change layout size, so the 120 dp slot
                        // and the spacing below stay fixed while the logo draws slightly larger.
                        alpha = logoAlpha
                    }
            )

            Spacer(modifier = Modifier.height(28.dp))

            // App 名称
            Text(
                text = "Timeflow",
                style = MaterialTheme.typography.headlineLarge.copy(
                    fontWeight = FontWeight.Bold,
                    fontStyle = FontStyle.Italic,
                    fontFamily = quicksandFamily,
                    letterSpacing = (-0.5).sp
                ),
                color = Color(0xFF2C2C2C),
                modifier = Modifier.graphicsLayer {
                    alpha = textAlpha
                    // A positive translationY draws the text below its laid-out position, so it
                    // slides up into place without moving the layout.
                    translationY = textOffsetYDp.dp.toPx()
                }
            )

            Spacer(modifier = Modifier.height(8.dp))

            // 小清新文案
            Text(
                text = "把时间，留给真正重要的事",
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Light,
                    letterSpacing = 1.sp
                ),
                color = Color(0xFF9E9E9E),
                modifier = Modifier.graphicsLayer {
                    // Uses the same alpha and offset as the app name, so both lines move in step.
                    alpha = textAlpha
                    translationY = textOffsetYDp.dp.toPx()
                }
            )
        }
    }
}
