/*
 * Turns a task list into twelve achievement records in four groups of three: completion count,
 * longest streak of consecutive days, early finishes and long or reset tasks. computeAchievements
 * first drops onboarding tasks. It then derives the streak through computeLongestStreak and counts
 * early finishes. Each record gets a raw progress value, a fixed target and an unlocked flag.
 * Nothing is kept between calls, so the result depends only on the list passed in.
 */
package com.mirovel.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Forest
import androidx.compose.material.icons.outlined.HourglassBottom
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material.icons.outlined.Waves

import com.mirovel.data.model.Task
import com.mirovel.ui.screens.museum.Achievement
import com.mirovel.ui.screens.museum.AchievementTier
import com.mirovel.ui.theme.TaskColors

import java.util.Calendar

/** 成就计算器——无状态，纯函数 */
object AchievementCalculator {

    /** 根据任务列表计算全部成就的实时进度 */
    fun computeAchievements(tasks: List<Task>): List<Achievement> {
        // Tasks whose id starts with "onboarding_" are removed here, so they count toward no
        // achievement in any group.
        val realTasks = tasks.filter { it.id.startsWith("onboarding_").not() }
        val longestStreak = computeLongestStreak(realTasks)
        // A task is early only when it has completedAt and completedColorProgress is below 0.5. A
        // null progress counts as not early. Example: 0.4 counts and 0.5 does not.
        val earlyTasks = realTasks.count { task ->
            task.completedAt != null && task.completedColorProgress?.let { p -> p < 0.5f } == true
        }

        // Progress is passed unclamped, so it can exceed the target. Example: 60 tasks give
        // progress 60 against target 50 for quantity_3.
        return listOf(
            // 数量类
            Achievement("quantity_1", "初心者", "完成 1 个念头", Icons.Outlined.Eco,
                TaskColors.coralLight, TaskColors.coralDark, AchievementTier.BRONZE,
                realTasks.size, 1, isUnlocked = realTasks.isNotEmpty()),
            Achievement("quantity_2", "实干家", "完成 10 个念头", Icons.Outlined.Park,
                TaskColors.coralLight, TaskColors.coralDark, AchievementTier.SILVER,
                realTasks.size, 10, isUnlocked = realTasks.size >= 10),
            Achievement("quantity_3", "收藏家", "完成 50 个念头", Icons.Outlined.Forest,
                TaskColors.coralLight, TaskColors.coralDark, AchievementTier.GOLD,
                realTasks.size, 50, isUnlocked = realTasks.size >= 50),
            // 坚持类
            Achievement("streak_1", "小试牛刀", "连续 3 天完成念头", Icons.Outlined.WaterDrop,
                TaskColors.mintLight, TaskColors.mintDark, AchievementTier.BRONZE,
                longestStreak, 3, longestStreak >= 3),
            Achievement("streak_2", "持之以恒", "连续 7 天完成念头", Icons.Outlined.Waves,
                TaskColors.mintLight, TaskColors.mintDark, AchievementTier.SILVER,
                longestStreak, 7, longestStreak >= 7),
            Achievement("streak_3", "习惯大师", "连续 30 天完成念头", Icons.Outlined.Landscape,
                TaskColors.mintLight, TaskColors.mintDark, AchievementTier.GOLD,
                longestStreak, 30, longestStreak >= 30),
            // 速度类
            Achievement("speed_1", "快手", "在期限一半内完成 1 个念头", Icons.Outlined.Bolt,
                TaskColors.skyLight, TaskColors.skyDark, AchievementTier.BRONZE,
                earlyTasks, 1, earlyTasks >= 1),
            Achievement("speed_2", "雷厉风行", "在期限一半内完成 5 个念头", Icons.Outlined.RocketLaunch,
                TaskColors.skyLight, TaskColors.skyDark, AchievementTier.SILVER,
                earlyTasks, 5, earlyTasks >= 5),
            Achievement("speed_3", "速通大师", "在期限一半内完成 20 个念头", Icons.Outlined.MilitaryTech,
                TaskColors.skyLight, TaskColors.skyDark, AchievementTier.GOLD,
                earlyTasks, 20, earlyTasks >= 20),
            // 挑战类
            run {
                // Uses at least 30 days, so a 90-day task counts here as well as toward
                // challenge_2.
                val progress = realTasks.count { it.durationDays >= 30 }
                Achievement("challenge_1", "长线选手", "完成 1 个 30 天期限的念头",
                    Icons.Outlined.HourglassBottom, TaskColors.amberLight, TaskColors.amberDark,
                    AchievementTier.BRONZE, progress, 1, progress >= 1)
            },
            run {
                val progress = realTasks.count { it.durationDays >= 90 }
                Achievement("challenge_2", "马拉松", "完成 1 个 90 天以上的念头",
                    Icons.Outlined.DirectionsRun, TaskColors.amberLight, TaskColors.amberDark,
                    AchievementTier.SILVER, progress, 1, progress >= 1)
            },
            run {
                // Counts any task reset at least once, however many times. Target 5 means five
                // distinct such tasks.
                val progress = realTasks.count { it.resetCount > 0 }
                Achievement("challenge_3", "永不言弃", "完成 5 个曾重置过的念头",
                    Icons.Outlined.LocalFireDepartment, TaskColors.amberLight, TaskColors.amberDark,
                    AchievementTier.GOLD, progress, 5, progress >= 5)
            }
        )
    }

    /** 计算最长连续完成天数（基于 completedAt 的日期） */
    fun computeLongestStreak(tasks: List<Task>): Int {
        if (tasks.isEmpty()) return 0
        // One Calendar is reused for every timestamp. Each mapping step reads timeInMillis before
        // the next one overwrites it. The default time zone decides where a day begins.
        val cal = Calendar.getInstance()
        val dates = tasks.mapNotNull { it.completedAt }.map { ts ->
            cal.apply { timeInMillis = ts }
            // Truncating to local midnight makes completions on the same day equal, so distinct()
            // keeps one entry per day before sorting.
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            cal.timeInMillis
        }.distinct().sorted()

        // A non-empty list where no task has completedAt still yields 0.
        if (dates.isEmpty()) return 0
        // Any single completed day gives a streak of 1.
        var maxStreak = 1
        var currentStreak = 1
        val dayMs = 24L * 60 * 60 * 1000
        for (i in 1 until dates.size) {
            // Days link when their midnights are one day apart, rounded so that the 23 or 25 hours
            // across a daylight-saving change count as one day. Example: days 1, 2, 3 and 5 give 3.
            if (Math.round((dates[i] - dates[i - 1]).toDouble() / dayMs) == 1L) {
                currentStreak++
                maxStreak = maxOf(maxStreak, currentStreak)
            } else {
                // A gap of two or more days restarts the run, while maxStreak keeps the best run
                // seen so far.
                currentStreak = 1
            }
        }
        return maxStreak
    }
}
