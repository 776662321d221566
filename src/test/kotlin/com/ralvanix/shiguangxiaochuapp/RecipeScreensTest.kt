/*
 * Robolectric tests of the recipe screens against the test backend: scene filtering on home, a
 * late reply for an earlier scene, category tabs leading to a recipe list and detail, and the
 * detail's tabs, favourite toggle, share and permission callbacks. openDetail opens a recipe
 * through the content fragment and waits for its name, so tests start from a loaded detail. The
 * late-reply test puts a second local HttpServer in front of the backend to hold one request until
 * released.
 */
package com.ralvanix.shiguangxiaochuapp

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.home.HomeFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.recipe.RecipeDetailFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.recipe.RecipeListFragment
import com.ralvanix.shiguangxiaochuapp.util.StoragePermissionHelper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RecipeScreensTest {

    private fun openDetail(activity: MainActivity, id: String): View {
        activity.content().showRecipeDetail(id)
        // A non-empty name shows that the detail's load has finished, not just that the fragment
        // is on top.
        waitFor { activity.topFragment() is RecipeDetailFragment && activity.topFragment().requireView().text(R.id.tvRecipeName).isNotEmpty() }
        return activity.topFragment().requireView()
    }

    @Test
    fun `a scene tag loads that scene's recipes and a recipe opens its detail`() {
        val activity = startApp()
        val scenes = activity.findViewById<ViewGroup>(R.id.sceneContainer)
        val recipes = activity.findViewById<RecyclerView>(R.id.rvRecipes)
        // The third chip is the 周末宴客 scene, which has two recipes.
        scenes.getChildAt(2).performClick()
        waitFor { recipes.recipeNames() == listOf("红烧肉", "清蒸鲈鱼") }
        assertEquals("周末宴客", activity.window.decorView.text(R.id.tvSceneName))
        assertEquals("2道精选", activity.window.decorView.text(R.id.tvRecipeCount))

        // The second item opens the detail of 清蒸鲈鱼.
        recipes.clickItem(1)
        waitFor { activity.topFragment() is RecipeDetailFragment && activity.topFragment().requireView().text(R.id.tvRecipeName) == "清蒸鲈鱼" }
    }

    @Test
    fun `a scene's late reply does not replace the recipes of the scene tapped after it`() {
        val activity = startApp()
        val scenes = activity.findViewById<ViewGroup>(R.id.sceneContainer)
        val recipes = activity.findViewById<RecyclerView>(R.id.rvRecipes)
        // arrived counts down when the held request reaches the front server, release lets it be
        // forwarded, and answered counts down once the reply has been sent back.
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // In front of the stand-in: passes a request on only once released.
        val late = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Port 0 lets the system choose a free loopback port, read back below through
            // late.address.port.
            createContext("/api/") { exchange ->
                arrived.countDown()
                release.await()
                // Forwards the same path and query by removing the backend's /api/ suffix and
                // appending the request URI, which itself starts with /api/.
                val reply = URL(TestBackend.server.baseUrl.removeSuffix("/api/") + exchange.requestURI).readBytes()
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
                answered.countDown()
            }
            start()
        }
        HttpClient.baseUrl = "http://127.0.0.1:${late.address.port}/api/"
        scenes.getChildAt(1).performClick()
        // The second scene's request is now held, so its reply can only arrive after the next
        // scene's.
        waitFor { arrived.count == 0L }
        TestBackend.use()
        // This request goes straight to the backend and is answered first.
        scenes.getChildAt(2).performClick()
        waitFor { recipes.recipeNames() == listOf("红烧肉", "清蒸鲈鱼") }

        release.countDown()
        // Fails the test if the held reply is not sent within ten seconds.
        check(answered.await(10, TimeUnit.SECONDS))
        val deadline = System.currentTimeMillis() + 1000
        // Gives the late reply up to one second to reach the list; the loop also stops early if
        // the list changes, and the asserts below then fail.
        waitFor { System.currentTimeMillis() > deadline || recipes.recipeNames() != listOf("红烧肉", "清蒸鲈鱼") }
        late.stop(0)
        assertEquals(listOf("红烧肉", "清蒸鲈鱼"), recipes.recipeNames())
        assertEquals("周末宴客", activity.window.decorView.text(R.id.tvSceneName))
    }

    @Test
    fun `category tabs switch the cards and a card opens its recipe list`() {
        val activity = startApp()
        val root = activity.window.decorView
        root.click(R.id.navCategory)
        val page = activity.topFragment().requireView()
        val tabs = page.findViewById<ViewGroup>(R.id.layoutTabs)
        val grid = page.findViewById<ViewGroup>(R.id.layoutCategoryGrid)
        // Three tabs show the category groups have loaded.
        waitFor { tabs.childCount == 3 }
        // The 🍽️ icon texts are dropped, so only card titles are compared.
        assertEquals(listOf("家常小炒", "炖菜蒸菜"), grid.texts().filter { it != "🍽️" })

        tabs.getChildAt(2).performClick()
        // A group with no subcategories shows a single message in place of the cards.
        assertEquals(listOf("该分组下暂无子分类"), grid.texts())
        tabs.getChildAt(1).performClick()
        assertEquals(listOf("粥品"), grid.texts().filter { it != "🍽️" })

        tabs.getChildAt(0).performClick()
        (grid.getChildAt(0) as ViewGroup).let { (it.getChildAt(0) as ViewGroup).getChildAt(1) }.performClick()
        // Idling lets the transaction that opens the recipe list take effect.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.topFragment() is RecipeListFragment)
        val list = activity.topFragment().requireView()
        assertEquals("炖菜蒸菜", list.text(R.id.tvTitle))
        val rv = list.findViewById<RecyclerView>(R.id.rvRecipes)
        waitFor { rv.recipeNames() == listOf("红烧肉", "清蒸鲈鱼") }

        rv.clickItem(0)
        waitFor { activity.topFragment() is RecipeDetailFragment && activity.topFragment().requireView().text(R.id.tvRecipeName) == "红烧肉" }
        activity.topFragment().requireView().click(R.id.btnBack)
        assertTrue(activity.topFragment() is RecipeListFragment)
        list.click(R.id.btnBack)
        // Going back from the list shows the category page again.
        assertEquals(View.VISIBLE, page.visibility)
    }

    @Test
    fun `the detail shows the recipe, switches tabs and goes back`() {
        val activity = startApp()
        val detail = openDetail(activity, "r1")
        assertEquals(listOf("西红柿", "2个", "鸡蛋", "3个"), detail.findViewById<ViewGroup>(R.id.mainIngredientsLayout).texts())
        assertEquals(listOf("葱花", "少许", "盐", "3克"), detail.findViewById<ViewGroup>(R.id.secondaryIngredientsLayout).texts())
        // The secondary-ingredients header is visible because r1 has secondary ingredients.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.secondaryHeader).visibility)
        assertTrue(detail.findViewById<ViewGroup>(R.id.stepsLayout).texts().contains("热油炒蛋至凝固后盛出。"))
        assertEquals(listOf("#家常", "#快手", "#下饭"), detail.findViewById<ViewGroup>(R.id.tagsLayout).texts())
        // Time, calories and servings, in that order.
        assertEquals(listOf("15", "220", "2"), listOf(R.id.tvTime, R.id.tvCalories, R.id.tvServings).map { detail.text(it) })

        detail.click(R.id.tabNutrition)
        // The nutrition tab hides the steps and shows the nutrition section; the cooking tab
        // brings the steps back.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.stepsContainer).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.nutritionContainer).visibility)
        detail.click(R.id.tabCooking)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.stepsContainer).visibility)

        detail.click(R.id.btnAddToShopping)
        // The toast appears at once, before any reply from the backend.
        assertEquals("正在加入购物清单...", ShadowToast.getTextOfLatestToast())
        detail.click(R.id.btnBack)
        assertTrue(activity.topFragment() is HomeFragment)
    }

    @Test
    fun `favourite shows its state on open and toggles on the backend`() {
        logIn()
        // r1 is already a favourite on the backend before the detail opens.
        runBlocking { RepositoryProvider.recipeRepository.addFavorite("r1").getOrThrow() }
        val activity = startApp()
        val detail = openDetail(activity, "r1")
        val favourite = detail.findViewById<TextView>(R.id.tvFavorite)
        val red = ContextCompat.getColor(activity, R.color.error)
        // The error colour marks a favourite recipe, so the opening state is read from the
        // backend.
        waitFor { favourite.currentTextColor == red }

        detail.click(R.id.btnFavorite)
        waitFor { favourite.currentTextColor != red }
        // Toggling off removes the favourite on the backend too.
        assertTrue(runBlocking { RepositoryProvider.recipeRepository.getFavorites().getOrThrow() }.isEmpty())
        detail.click(R.id.btnFavorite)
        waitFor { favourite.currentTextColor == red }
        // Toggling on again stores r1 as the only favourite.
        assertEquals(listOf("r1"), runBlocking { RepositoryProvider.recipeRepository.getFavorites().getOrThrow() }.map { it.id })
    }

    @Test
    fun `share opens a chooser with the recipe text`() {
        val activity = startApp()
        openDetail(activity, "r6").click(R.id.btnShare)
        val chooser = shadowOf(activity).nextStartedActivity
        // Share starts a chooser that wraps the actual share intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text begins with the recipe name and includes its ingredient text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("凉拌黄瓜"))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("黄瓜蒜末"))
    }

    @Test
    fun `a permission answer reaches the share callbacks through MainActivity`() {
        val activity = startApp()
        val answers = mutableListOf<String>()
        StoragePermissionHelper.requestStoragePermission(activity, { answers += "granted" }, { answers += "denied" })
        val request = shadowOf(activity).lastRequestedPermission
        // A result with a different request code must run neither callback.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(emptyList<String>(), answers)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The matching code with a granted result runs only the granted callback, and only once.
        assertEquals(listOf("granted"), answers)
    }
}
