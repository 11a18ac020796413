/*
 * Drives the create flow from the Home FAB and checks what reaches the database. Blank or
 * whitespace-only text keeps Save disabled. A preset duration and the custom slider both set
 * durationDays and a deadline exactly that many days after createdAt. A refused insert leaves the
 * screen open with an error and the typed text intact. openCreateFromHome waits until the FAB
 * leaves the tree so later lookups cannot match Home, and saveAndReturnHome waits for the FAB to
 * return and the create title to vanish.
 */
package com.mirovel.ui.create

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirovel.TestSupport
import com.mirovel.TestSupport.waitForText
import com.mirovel.di.AppModule
import com.mirovel.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J3: the Home FAB opens CreateTaskScreen; saving there stores the thought and returns Home. */
@RunWith(AndroidJUnit4::class)
class CreateTaskTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Milliseconds in one day, 86,400,000. The deadline assertions demand an exact multiple of it,
     * so any rounding of the deadline would fail them.
     */
    private val day = 24 * 60 * 60 * 1000L

    private fun openCreateFromHome() {
        TestSupport.skipOnboarding()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("home_fab").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("home_fab").performClick()
        rule.waitForText("新的念头")
        rule.waitUntil { rule.onAllNodesWithTag("home_fab").fetchSemanticsNodes().isEmpty() }
    }

    private fun saveAndReturnHome(content: String) {
        // Scrolls first because the button may be off-screen in the scrolling form;
        // assertIsEnabled makes sure the click is a real save attempt.
        rule.onNodeWithText("保存").performScrollTo().assertIsEnabled().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("home_fab").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForText(content)
        assertEquals(0, rule.onAllNodesWithText("新的念头").fetchSemanticsNodes().size)
    }

    @Test
    fun fabOpensCreateWhereBlankCannotBeSavedAndSavingStoresChosenDuration() {
        openCreateFromHome()
        val save = rule.onNodeWithText("保存")
        save.assertIsNotEnabled()
        // Three spaces alone must leave Save disabled, so blankness is judged after trimming, not
        // by an empty string.
        rule.onNodeWithTag("task_content_input").performTextInput("   ")
        save.assertIsNotEnabled()
        // This input is appended after the three spaces, so the field holds leading blanks; the
        // content assertion below shows they are trimmed on save.
        rule.onNodeWithTag("task_content_input").performTextInput("读完那本书")
        rule.onNodeWithText("选个期限").performScrollTo().performClick()
        rule.onNodeWithText("30天").performScrollTo().performClick()
        saveAndReturnHome("读完那本书")

        val task = TestSupport.allTasks().single()
        assertEquals("读完那本书", task.content)
        assertEquals(30, task.durationDays)
        // 30 days × 86,400,000 ms = 2,592,000,000 ms must separate createdAt and deadlineAt.
        assertEquals(30 * day, task.deadlineAt - task.createdAt)
    }

    @Test
    fun customDurationStartsAt31AndIsSetByTheDaysSlider() {
        openCreateFromHome()
        rule.onNodeWithTag("task_content_input").performTextInput("学会弹一首曲子")
        rule.onNodeWithText("选个期限").performScrollTo().performClick()
        rule.onNodeWithText("自定义").performScrollTo().performClick()
        // Choosing custom starts the value at 31, and two nodes carry that label.
        assertEquals(2, rule.onAllNodesWithText("31 天").fetchSemanticsNodes().size)
        // The slider is located as the single node with a SetProgress action; setting 100f moves
        // it to 100 days, which the label and the stored duration then confirm.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        rule.onNodeWithText("100天").assertExists()
        saveAndReturnHome("学会弹一首曲子")

        val task = TestSupport.allTasks().single()
        assertEquals(100, task.durationDays)
        assertEquals(100 * day, task.deadlineAt - task.createdAt)
    }

    @Test
    fun aSaveTheDatabaseRefusesShowsTheErrorAndKeepsTheText() {
        openCreateFromHome()
        // A storage error: the app's database refuses every new row.
        val db = AppModule.provideAppDatabase(TestSupport.context)
        // The trigger is created through a second handle from AppModule, which is then closed. The
        // trigger stays in the database file, so the app's own connection hits it on its next
        // insert into tasks.
        db.openHelper.writableDatabase.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON tasks BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        db.close()
        rule.onNodeWithTag("task_content_input").performTextInput("存不下的念头")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitForText("创建念头失败", substring = true)
        rule.onNodeWithText("存不下的念头").assertExists()
        // Save is enabled again after the failure, so the user can retry with the kept text.
        rule.onNodeWithText("保存").assertIsEnabled()
    }
}
