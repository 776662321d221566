package com.ralvanix.shiguangxiaochuapp

import android.content.Context
import android.os.Looper
import android.os.VibratorManager
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools.RecipeSelectAdapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    /**
     * Taps the profile tab and then the given entry, and returns the view of the fragment left on
     * top.
     */
    private fun openTool(entry: Int): Pair<MainActivity, View> {
        val activity = startApp()
        activity.window.decorView.click(R.id.navProfile)
        activity.window.decorView.click(entry)
        return activity to activity.topFragment().requireView()
    }

    /**
     * idleFor moves Robolectric's clock forward and runs every task that falls due, so the timer's
     * ticks run without real waiting.
     */
    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun `a cooking timer is checked, counts down, pauses, resets, ends and is deleted`() {
        val (activity, page) = openTool(R.id.entryTimer)
        val timers = page.findViewById<android.view.ViewGroup>(R.id.timers_container)
        page.click(R.id.btn_add_first)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.dialog_overlay).visibility)
        page.click(R.id.btn_create_timer)
        // An empty name is refused with an error on the field.
        assertNotNull(page.findViewById<EditText>(R.id.input_timer_name).error)
        page.findViewById<EditText>(R.id.input_timer_name).setText("煮蛋")
        page.findViewById<EditText>(R.id.input_timer_minutes).setText("0")
        page.click(R.id.btn_create_timer)
        // Zero minutes is also refused, and no timer card is added.
        assertNotNull(page.findViewById<EditText>(R.id.input_timer_minutes).error)
        assertEquals(0, timers.childCount)

        page.findViewById<EditText>(R.id.input_timer_minutes).setText("1")
        page.click(R.id.btn_create_timer)
        val card = timers.getChildAt(0)
        // A one-minute timer starts at 01:00, with the button offering to start.
        assertEquals(listOf("煮蛋", "01:00", "开始"), listOf(R.id.timer_name, R.id.timer_display, R.id.btn_text).map { card.text(it) })
        assertEquals(View.GONE, page.findViewById<View>(R.id.empty_state).visibility)

        card.click(R.id.btn_start_pause)
        passSeconds(3)
        // Three simulated seconds count the display down from 01:00 to 00:57.
        assertEquals("00:57", card.text(R.id.timer_display))
        card.click(R.id.btn_start_pause)
        assertEquals("开始", card.text(R.id.btn_text))
        passSeconds(5)
        // While paused, five more seconds leave the display unchanged.
        assertEquals("00:57", card.text(R.id.timer_display))
        card.click(R.id.btn_reset)
        // Reset returns to the full minute.
        assertEquals("01:00", card.text(R.id.timer_display))

        card.click(R.id.btn_start_pause)
        // 61 seconds goes past the 60-second mark, so the timer reaches 00:00 and shows the
        // completion indicator.
        passSeconds(61)
        assertEquals("00:00", card.text(R.id.timer_display))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.complete_indicator).visibility)
        val vibrator = (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // The shadow vibrator records the 3000 ms vibration made on completion.
        assertEquals(3000L, shadowOf(vibrator).milliseconds)

        card.click(R.id.btn_delete)
        // Deleting the only card brings the empty state back.
        assertEquals(0, timers.childCount)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.empty_state).visibility)
    }

    @Test
    fun `the meal planner plans and removes a meal on the backend, week by week`() {
        logIn()
        val (_, page) = openTool(R.id.entryMealPlanner)
        // The Monday of the current week, the week the planner opens on.
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        // Builds the header text for a week in the form month月day日 - month月day日, from Monday to
        // Monday plus six days.
        fun range(m: LocalDate) = "${m.monthValue}月${m.dayOfMonth}日 - ${m.plusDays(6).monthValue}月${m.plusDays(6).dayOfMonth}日"
        fun plans() = runBlocking {
            RepositoryProvider.getMealPlanRepository().getMealPlans(monday.toString(), monday.plusDays(6).toString()).getOrThrow()
        }
        val days = page.findViewById<RecyclerView>(R.id.rv_days_selector)
        val lunch = page.findViewById<RecyclerView>(R.id.rv_lunch)
        val picker = page.findViewById<RecyclerView>(R.id.recipe_selector_recycler)
        // The picker is filled from the backend off the main thread, so the test polls until its 6
        // recipes arrive.
        waitFor { picker.adapter!!.itemCount == 6 }
        assertEquals(7, days.adapter!!.itemCount)
        assertEquals(range(monday), page.text(R.id.week_range_text))

        // Position 2 in the lunch row is Wednesday, Monday plus two days.
        lunch.clickItem(2)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.recipe_selector_overlay).visibility)
        assertEquals("周三 ${monday.plusDays(2).dayOfMonth}日 - 午餐", page.text(R.id.selector_info_text))
        picker.clickItem(0)
        // 21 slots are 7 days times 3 meals. The wait holds until the plan is stored and the page
        // count shows 1/21.
        waitFor { plans().isNotEmpty() && page.text(R.id.planned_count_text) == "已规划 1/21 餐" }
        assertEquals(View.GONE, page.findViewById<View>(R.id.recipe_selector_overlay).visibility)
        assertEquals(listOf(monday.plusDays(2).toString(), "午餐", "番茄炒蛋"), plans().single().let { listOf(it.date, it.meal_type, it.recipe_name) })
        lunch.clickItem(2)
        assertEquals("番茄炒蛋", lunch.findViewHolderForAdapterPosition(2)!!.itemView.text(R.id.recipe_name))
        // Stats after one meal: 1 planned, 21 - 1 = 20 left, 1/21 ≈ 4.8% shown as 4%, and 1
        // distinct recipe.
        assertEquals(listOf("1", "20", "4%", "1"), listOf(R.id.stat_planned, R.id.stat_remaining, R.id.stat_progress, R.id.stat_recipes).map { page.text(it) })

        // The test expects this further tap on the filled slot to remove the plan from the backend
        // and the count.
        lunch.clickItem(2)
        waitFor { plans().isEmpty() && page.text(R.id.planned_count_text) == "已规划 0/21 餐" }

        page.click(R.id.btn_next_week)
        assertEquals(range(monday.plusWeeks(1)), page.text(R.id.week_range_text))
        page.click(R.id.btn_prev_week)
        page.click(R.id.btn_prev_week)
        // One week forward and then two back lands on the week before the current one.
        assertEquals(range(monday.minusWeeks(1)), page.text(R.id.week_range_text))
        page.click(R.id.btn_today)
        assertEquals(range(monday), page.text(R.id.week_range_text))
    }

    @Test
    fun `a picker row reused for a recipe without a picture drops the earlier one`() {
        // A context themed with AppTheme, so the row layout inflates with the app's theme
        // attributes.
        val parent = FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        val row = RecipeSelectAdapter {}.onCreateViewHolder(parent, 0)
        // The image URL points at port 1, where nothing is expected to answer.
        val recipe = Recipe("r1", "番茄炒蛋", "http://127.0.0.1:1/r1.png", 15, 1, 220, "c11", servings = 2)
        row.bindRecipe(recipe)
        row.bindRecipe(recipe.copy(image = ""))
        // Rebinding the same holder to a recipe with an empty image must leave no drawable from
        // the earlier bind.
        assertNull(row.itemView.findViewById<ImageView>(R.id.recipe_image).drawable)
    }

    @Test
    fun `achievements show counts, level and points, and tabs filter`() {
        val (activity, page) = openTool(R.id.entryAchievements)
        val tabs = listOf(R.id.tab_all, R.id.tab_unlocked, R.id.tab_in_progress, R.id.tab_not_started)
        // The tab counts add up: 1 unlocked + 8 in progress + 3 not started = 12.
        assertEquals(listOf("全部 12", "已解锁 1", "进行中 8", "未开始 3"), tabs.map { page.text(it) })
        assertEquals(listOf("Lv.1", "10", "1", "12"), listOf(R.id.level_text, R.id.total_points, R.id.unlocked_count, R.id.total_count).map { page.text(it) })
        // At Lv.1 with 10 points, the page reports 10 more points to the next level.
        assertEquals("距离下一级还需 10 积分", page.text(R.id.next_level_hint))
        val list = page.findViewById<RecyclerView>(R.id.achievements_recycler)
        assertEquals(12, list.adapter!!.itemCount)

        page.click(R.id.tab_not_started)
        assertEquals(3, list.adapter!!.itemCount)
        val accent = activity.getColor(R.color.accent)
        // The selected tab's text turns the accent colour.
        assertEquals(accent, page.findViewById<android.widget.TextView>(R.id.tab_not_started).currentTextColor)
        page.click(R.id.tab_unlocked)
        // Lays the filtered list out and taps its first row, the only unlocked achievement.
        list.clickItem(0)
        assertEquals("初学者", list.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.achievement_title))
        assertEquals("解锁于 2026-07-01", list.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.achievement_unlocked_date))
    }
}
