/*
 * Seeds three completed thoughts, one this month and two last June on consecutive days. It opens
 * the museum from Home through the profile and checks the stats, achievement progress and
 * month-grouped records. Config fixes a 400x1000dp screen. The achievements and records still sit
 * in a scrolling list, found as the node with a scroll-to-node action.
 */
package com.mirovel.ui.profile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.TestSupport
import com.mirovel.ui.MainActivity
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J11: the museum, reached from Home through the profile, over three completed thoughts. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class MuseumScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Noon in the system zone keeps each June date on that calendar day in the zone the app also
     * uses.
     */
    private fun june(day: Int) =
        LocalDateTime.of(2025, 6, day, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun showsStatsAchievementsAndRecordsByMonth() {
        TestSupport.skipOnboarding()
        val now = System.currentTimeMillis()
        TestSupport.seed(
            // This month, early, in the first half of a 30-day window.
            thought("读完一本书", now - 9 * DAY, 30, "COMPLETED", completedAt = now, progress = 0.3f),
            // Two days in a row last June: one late, one early.
            thought("学会游泳", june(1), 7, "COMPLETED", completedAt = june(11), progress = 1f),
            thought("整理房间", june(5), 7, "COMPLETED", completedAt = june(10), progress = 0.7f)
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openProfile()
            rule.openLink("念头博物馆", "累计完成")
            // Two of three finished before their deadline: 整理房间 on June 10 against June 12, and
            // the recent one. 学会游泳 finished June 11 against June 8, so 2/3 shows as 66%. June 10
            // and 11 make the longest run, 2 天.
            for ((label, value) in listOf("累计完成" to "3", "本月完成" to "1", "最长连续" to "2 天", "提前完成率" to "66%")) {
                rule.waitFor(hasText(label) and hasText(value))
            }
            rule.onNodeWithText("成就 3/12").assertExists()
            val list = rule.onNode(hasScrollToNodeAction())
            for ((name, shown) in listOf("初心者" to "已解锁", "快手" to "已解锁", "长线选手" to "已解锁", "小试牛刀" to "2/3", "雷厉风行" to "1/5")) {
                list.performScrollToNode(hasText(name))
                rule.onNode(hasText(name) and hasText(shown)).assertExists()
            }

            list.performScrollToNode(hasText("整理房间"))
            val thisMonth = SimpleDateFormat("yyyy年M月", Locale.CHINESE).format(now)
            // Tops must already be ascending. Records are grouped newest month first, each header
            // followed by its count, and within June the later completion, June 11, comes before
            // June 10.
            val order = listOf("完成记录", thisMonth, "1 个", "读完一本书", "2025年6月", "2 个", "学会游泳", "整理房间")
                .map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            assertEquals(order.sorted(), order)
        }
    }
}
