/*
 * Robolectric tests of the fridge tab against the test backend: list order and counts, search,
 * add, delete, adding while logged out, and falling back to local data when the backend cannot be
 * reached. The getters read fragment.requireView() on every access, so they always see the
 * fragment's current view. Each test seeds the backend through the repository, then checks both
 * the screen and what the backend kept.
 */
package com.ralvanix.shiguangxiaochuapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.ingredients.IngredientsFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.login.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IngredientsTest {

    private lateinit var fragment: IngredientsFragment
    private val page get() = fragment.requireView()
    private val list get() = page.findViewById<ViewGroup>(R.id.layoutIngredientsList)
    /**
     * Item names in on-screen row order.
     */
    private fun names() = (0 until list.childCount).map { list.getChildAt(it).text(R.id.tvName) }
    /**
     * Total, expiring and fresh counts, in that order.
     */
    private fun counts() = listOf(R.id.tvTotalCount, R.id.tvExpiringCount, R.id.tvFreshCount).map { page.text(it) }

    /** Logs in with these items on the stand-in, then opens the fridge tab. */
    private fun openFridge(vararg items: Pair<String, Int?>): MainActivity {
        logIn()
        // Every item gets the amount "1份"; a null day count adds it with no expiry.
        runBlocking { items.forEach { (name, days) -> RepositoryProvider.getIngredientsRepository().addIngredient(name, "1份", days).getOrThrow() } }
        val activity = startApp()
        activity.window.decorView.click(R.id.navIngredients)
        fragment = activity.topFragment() as IngredientsFragment
        // Waits until every seeded item has a row, so the tests start from a fully loaded list.
        waitFor { list.childCount == items.size }
        return activity
    }

    private fun dialog(tag: String): View {
        // Idling runs the dialog's pending show, so it can be found by its tag; the cast fails if
        // no such dialog exists.
        shadowOf(Looper.getMainLooper()).idle()
        return (fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    @Test
    fun `the list comes from the backend with its counts`() {
        openFridge("大米" to 30, "牛奶" to 1, "盐" to null)
        // Rows show the newest-added item first: added as 大米, 牛奶, 盐, they appear reversed.
        assertEquals(listOf("盐", "牛奶", "大米"), names())
        // 3 in total, 1 expiring (牛奶 with 1 day left) and 2 fresh, so 盐 with no expiry counts as
        // fresh.
        assertEquals(listOf("3", "1", "2"), counts())
        assertEquals("3个", page.text(R.id.tvItemCount))
        // Row 1 is 牛奶, whose single remaining day marks it as expiring.
        assertEquals(listOf("即将过期", "剩余 1 天"), listOf(list.getChildAt(1).text(R.id.tvStatus), list.getChildAt(1).text(R.id.tvExpiry)))
        list.getChildAt(0).performClick()
        assertEquals("查看食材：盐", latestToast())
    }

    @Test
    fun `search narrows the list and an empty keyword restores it`() {
        openFridge("大米" to 30, "小米" to 20, "牛奶" to 1)
        page.click(R.id.layoutSearch)
        dialog("search_ingredient").apply {
            findViewById<EditText>(R.id.etKeyword).setText("米")
            click(R.id.btnSearch)
        }
        // The keyword 米 keeps 小米 and 大米 in their newest-first order.
        assertEquals(listOf("小米", "大米"), names())
        assertEquals("找到 2 个匹配的食材", latestToast())
        // With 20 and 30 days left, neither match is expiring, giving 2, 0, 2.
        assertEquals(listOf("2", "0", "2"), counts())
        assertEquals("搜索结果", page.text(R.id.tvCategoryTitle))
        assertEquals(View.GONE, page.findViewById<View>(R.id.layoutCategoryTags).visibility)

        page.click(R.id.layoutSearch)
        // Searching with the keyword left empty restores the full list.
        dialog("search_ingredient").click(R.id.btnSearch)
        assertEquals(listOf("牛奶", "小米", "大米"), names())
        assertEquals("显示全部食材", latestToast())
        // The counts go back to those of the whole list.
        assertEquals(listOf("3", "1", "2"), counts())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layoutCategoryTags).visibility)
        assertEquals("全部", page.text(R.id.tvCategoryTitle))
    }

    @Test
    fun `add saves on the backend and shows first`() {
        openFridge("大米" to 30)
        page.click(R.id.btnAddIngredient)
        val add = dialog("add_ingredient")
        // Confirming with no name only shows a toast and adds nothing.
        add.click(R.id.btnConfirm)
        assertEquals("请输入食材名称", latestToast())

        add.findViewById<EditText>(R.id.etName).setText("鸡蛋")
        add.findViewById<EditText>(R.id.etAmount).setText("10个")
        add.findViewById<EditText>(R.id.etExpiryDays).setText("7")
        add.click(R.id.btnConfirm)
        // The new row appears once the backend has saved it.
        waitFor { list.childCount == 2 }
        assertEquals(listOf("鸡蛋", "大米"), names())
        // The amount is shown with a × in front of it.
        assertEquals("×10个", list.getChildAt(0).text(R.id.tvQuantity))
        // Seven days left is not counted as expiring, so both items are fresh.
        assertEquals(listOf("2", "0", "2"), counts())
        val saved = runBlocking { RepositoryProvider.getIngredientsRepository().getIngredients().getOrThrow() }
        // The backend also lists the newest item first and keeps the typed day count.
        assertEquals(listOf("鸡蛋" to 7, "大米" to 30), saved.map { it.name to it.expiryDays })
    }

    @Test
    fun `adding while logged out shows the server's message`() {
        val activity = startApp()
        activity.window.decorView.click(R.id.navIngredients)
        fragment = activity.topFragment() as IngredientsFragment
        // Without logging in, the tab shows four rows before the add.
        waitFor { list.childCount == 4 }
        page.click(R.id.btnAddIngredient)
        val add = dialog("add_ingredient")
        add.findViewById<EditText>(R.id.etName).setText("鸡蛋")
        add.click(R.id.btnConfirm)
        // The server's refusal is shown as its own message, and the list keeps its four rows.
        waitFor { latestToast() == "请先登录" }
        assertEquals(4, list.childCount)
    }

    @Test
    fun `delete after confirming removes it on the backend`() {
        openFridge("大米" to 30, "牛奶" to 1)
        // Row 0 is 牛奶, the newest item.
        list.getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        val confirm = dialog("confirm_delete")
        assertEquals("确定删除「牛奶」吗？", confirm.text(R.id.tvMessage))
        confirm.click(R.id.btnCancel)
        // Cancelling leaves both rows.
        assertEquals(2, list.childCount)

        list.getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        dialog("confirm_delete").click(R.id.btnConfirm)
        waitFor { list.childCount == 1 }
        assertEquals("已删除", latestToast())
        val saved = runBlocking { RepositoryProvider.getIngredientsRepository().getIngredients().getOrThrow() }
        // Only the unconfirmed item remains on the backend.
        assertEquals(listOf("大米"), saved.map { it.name })
    }

    @Test
    fun `with the backend down the local list shows and a card asks for login`() {
        // Sends every request to an address the test treats as a backend that is down.
        HttpClient.baseUrl = "http://127.0.0.1:1/api/"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.click(R.id.navIngredients)
        fragment = activity.topFragment() as IngredientsFragment
        waitFor { list.childCount == 4 }
        assertEquals("加载失败，使用本地数据", latestToast())
        // The local list of four rows gives a total of 4, with 2 expiring and 2 fresh.
        assertEquals(listOf("4", "2", "2"), counts())

        list.getChildAt(0).performClick()
        // Tapping a row in this state starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The loading overlay is hidden once the fallback list shows.
        assertTrue(page.findViewById<View>(R.id.layoutLoading).visibility == View.GONE)
    }
}
