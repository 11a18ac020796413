/*
 * Checks AchievementCalculator on hand-built Task lists. The tests cover which achievement ids
 * unlock from counts of completions, early completions, resets and the longest run of consecutive
 * days. They also check that the streak counts calendar days in the default zone across a
 * daylight-saving change. unlocked runs computeAchievements and keeps only the unlocked ids, so
 * each assertion names the full unlocked set.
 */
package com.mirovel.ui.profile

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.ui.components.AchievementCalculator
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The unlock rules Home uses when a thought is completed (J6 queues what these unlock). */
@RunWith(AndroidJUnit4::class)
class AchievementCalculatorTest {
    /**
     * A fixed epoch-millisecond base keeps every derived date repeatable.
     */
    private val start = 1_750_000_000_000L

    private fun unlocked(tasks: List<com.mirovel.data.model.Task>) =
        AchievementCalculator.computeAchievements(tasks).filter { it.isUnlocked }.map { it.id }.toSet()

    @Test
    fun thresholdsCountOnlyRealCompletionsAndTheLongestRunOfDays() {
        // Nine thoughts on nine different days, but at most three in a row (days 0-2, 4-6, 8-10).
        val days = listOf(0, 1, 2, 4, 5, 6, 8, 9, 10)
        // Thought 0 has a 30-day window and the rest 29. The first four carry one reset each, and
        // progress past the list's six entries defaults to 0.9.
        val nine = days.mapIndexed { i, d ->
            // Early (below half the window): 0.49 and three at 0.2 make four; 0.5 and no value are not early.
            thought("t$i", start, if (i == 0) 30 else 29, "COMPLETED", completedAt = start + d * DAY + 1000,
                progress = listOf(0.49f, 0.5f, null, 0.2f, 0.2f, 0.2f).getOrElse(i) { 0.9f })
                .copy(resetCount = if (i < 4) 1 else 0)
        }
        // Onboarding thoughts never count, however much they would unlock.
        val onboarding = thought("onboarding_1", start, 90, "COMPLETED", completedAt = start + 3 * DAY, progress = 0.1f)
            .copy(resetCount = 1)
        // With the onboarding row excluded, nine completions, a best run of three days, four early
        // and four reset thoughts give exactly these first tiers.
        assertEquals(setOf("quantity_1", "streak_1", "speed_1", "challenge_1"), unlocked(nine + onboarding))

        // A tenth completion with two resets and full progress adds quantity_2 and raises
        // challenge to its third tier, while streak and speed stay at tier one.
        val tenth = thought("t9", start, 90, "COMPLETED", completedAt = start + 20 * DAY, progress = 1f).copy(resetCount = 2)
        assertEquals(
            setOf("quantity_1", "quantity_2", "streak_1", "speed_1", "challenge_1", "challenge_2", "challenge_3"),
            unlocked(nine + onboarding + tenth)
        )
    }

    @Test
    fun aStreakRunsOnAcrossADaylightSavingChange() {
        val zone = TimeZone.getDefault()
        // The default zone is swapped for the calculator's day grouping; finally restores it so
        // later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // Clocks there go forward on 8 March 2026, so the midnights of the 8th and 9th are 23 hours apart.
            val days = (7..9).map { d ->
                val noon = ZonedDateTime.of(2026, 3, d, 12, 0, 0, 0, ZoneId.of("America/New_York")).toInstant().toEpochMilli()
                thought("d$d", start, 7, "COMPLETED", completedAt = noon)
            }
            // Three noons on the 7th, 8th and 9th must form a run of three even though one day
            // spans 23 hours, so days are counted by calendar date, not by 24-hour division.
            assertEquals(3, AchievementCalculator.computeLongestStreak(days))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
