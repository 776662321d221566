/*
 * Robolectric tests of the main shell against the test backend: the home screen's first load,
 * bottom-tab switching, the profile entries and their back navigation, phone-code login, the login
 * gate in checkLoginAndProceed, and tab screens whose views are destroyed while their loads are
 * still pending. Each test drives the real activities through clicks and polls with waitFor until
 * asynchronous replies have reached the views.
 */
package com.ralvanix.shiguangxiaochuapp

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.category.CategoryFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.home.HomeFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.ingredients.IngredientsFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.login.LoginActivity
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.profile.ProfileFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.settings.SettingsFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools.AchievementsFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools.CookingTimerFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools.MealPlannerFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppShellTest {

    @Test
    fun `the start shows the home screen filled from the backend`() {
        val activity = startApp()
        assertTrue(activity.topFragment() is HomeFragment)
        val scenes = activity.findViewById<ViewGroup>(R.id.sceneContainer).texts()
        // The three scene chips appear in the order the backend returns them.
        assertEquals(listOf("🍳 快手家常", "🥣 营养早餐", "🍖 周末宴客"), scenes)
        assertEquals("红烧肉", activity.window.decorView.text(R.id.tvFeaturedName))
        // The home list starts with six recipes.
        assertEquals(6, activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvRecipes).adapter!!.itemCount)
    }

    @Test
    fun `each bottom tab shows its screen`() {
        val activity = startApp()
        val root = activity.window.decorView
        val tabs = listOf(
            R.id.navCategory to CategoryFragment::class.java,
            R.id.navIngredients to IngredientsFragment::class.java,
            R.id.navProfile to ProfileFragment::class.java,
            R.id.navHome to HomeFragment::class.java
        )
        // Home is clicked last, so the loop also checks that returning to a tab that was already
        // created works.
        for ((tab, screen) in tabs) {
            root.click(tab)
            assertEquals(screen, activity.topFragment().javaClass)
            // Tabs are shown and hidden rather than stacked, so exactly one child fragment is
            // visible after each switch.
            assertEquals(1, activity.content().childFragmentManager.fragments.count { it.isVisible })
        }
    }

    @Test
    fun `each profile entry opens its screen and its back returns`() {
        val activity = startApp()
        val root = activity.window.decorView
        root.click(R.id.navProfile)
        val entries = listOf(
            Triple(R.id.entryTimer, CookingTimerFragment::class.java, R.id.btn_back),
            Triple(R.id.entryMealPlanner, MealPlannerFragment::class.java, R.id.btn_back),
            Triple(R.id.entryAchievements, AchievementsFragment::class.java, R.id.btn_back),
            Triple(R.id.entrySettings, SettingsFragment::class.java, R.id.btn_back)
        )
        // Each entry page hides the bottom bar, and its own back button must bring back
        // ProfileFragment with the bar visible again.
        for ((entry, screen, back) in entries) {
            root.click(entry)
            val page = activity.topFragment()
            assertEquals(screen, page.javaClass)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNavBar).visibility)
            page.requireView().click(back)
            assertTrue(activity.topFragment() is ProfileFragment)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNavBar).visibility)
        }
        // The system back key returns from an opened page too.
        root.click(R.id.entryTimer)
        activity.onBackPressedDispatcher.onBackPressed()
        // Running the queued main-thread work lets the pop take effect before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.topFragment() is ProfileFragment)
    }

    @Test
    fun `login with the sent code reaches the main screen logged in`() {
        TestBackend.use()
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        val phone = TestBackend.newPhone()
        login.findViewById<EditText>(R.id.etPhone).setText(phone)
        login.window.decorView.click(R.id.btnSendCode)
        waitFor { latestToast() == "验证码已发送" }

        // Picks a code that cannot be the issued one: "000000", or "111111" if the server happened
        // to issue "000000".
        login.findViewById<EditText>(R.id.etCode).setText("000000".takeIf { it != TestBackend.server.issuedCodes[phone] } ?: "111111")
        login.window.decorView.click(R.id.btnLogin)
        waitFor { latestToast() == "登录失败，请检查验证码" }
        // A wrong code leaves the user on the login screen.
        assertFalse(login.isFinishing)

        login.findViewById<EditText>(R.id.etCode).setText(TestBackend.server.issuedCodes.getValue(phone))
        login.window.decorView.click(R.id.btnLogin)
        // The correct code finishes LoginActivity, starts MainActivity and leaves the user
        // repository reporting a logged-in state.
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(runBlocking { RepositoryProvider.getUserRepository().checkIsLoggedIn() })
    }

    @Test
    fun `an empty phone or code is told, not sent`() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With the phone field empty, sending a code only shows a toast.
        login.window.decorView.click(R.id.btnSendCode)
        assertEquals("请输入手机号", latestToast())
        login.findViewById<EditText>(R.id.etPhone).setText(TestBackend.newPhone())
        // A phone without a code is refused the same way, and no activity is started.
        login.window.decorView.click(R.id.btnLogin)
        assertEquals("请输入手机号和验证码", latestToast())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun `checkLoginAndProceed runs the action only when logged in`() {
        val activity = startApp()
        var ran = 0
        // Logged out, the action does not run, false is returned and LoginActivity is started
        // instead.
        assertFalse(activity.checkLoginAndProceed { ran++ })
        val started: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)

        logIn()
        assertTrue(activity.checkLoginAndProceed { ran++ })
        // ran is 1, not 2, which also proves the logged-out call never ran the action.
        assertEquals(1, ran)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** Destroys and recreates the tabs' views; the loads that this cuts off must show nothing. */
    private fun recreateViews(manager: FragmentManager, tabs: List<Fragment>) {
        ShadowToast.reset()
        // commitNow detaches each tab right away, destroying its view while its load is still
        // pending.
        tabs.forEach { manager.beginTransaction().detach(it).commitNow() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Any error toast from the cut-off loads would have been shown by the idle above.
        assertEquals(0, ShadowToast.shownToastCount())
        tabs.forEach { manager.beginTransaction().attach(it).commitNow() }
    }

    @Test
    fun `tab screens cut off while loading show no error and load again with their new views`() {
        logIn()
        // One fridge item, so the fridge tab's total later reads "1".
        runBlocking { RepositoryProvider.getIngredientsRepository().addIngredient("牛奶", "1盒", 3).getOrThrow() }
        TestBackend.use()
        lateinit var manager: FragmentManager
        lateinit var tabs: List<Fragment>
        // While the stand-in is held it answers nothing, so every load is still pending.
        synchronized(TestBackend.server) {
            // The activity is built inside the lock, so its loads start but cannot complete until
            // the block ends.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.window.decorView.click(R.id.navCategory)
            // Opening both tabs makes manager.fragments hold home, category and fridge, in that
            // order, as tabs[0], tabs[1] and tabs[2].
            activity.window.decorView.click(R.id.navIngredients)
            manager = activity.content().childFragmentManager
            tabs = manager.fragments.toList()
            recreateViews(manager, tabs)
        }
        val scenes = { tabs[0].requireView().findViewById<ViewGroup>(R.id.sceneContainer) }
        // The recreated views must load again on their own: three scene chips, three category tabs
        // and a fridge total of 1.
        waitFor {
            scenes().childCount == 3 && tabs[1].requireView().findViewById<ViewGroup>(R.id.layoutTabs).childCount == 3 &&
                tabs[2].requireView().text(R.id.tvTotalCount) == "1"
        }

        synchronized(TestBackend.server) {
            // Taps the third scene while the server is held, so its request is pending when the
            // home view is recreated.
            scenes().getChildAt(2).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            recreateViews(manager, tabs.take(1))
        }
        // The recreated home view ends up with the six-recipe list.
        waitFor { tabs[0].requireView().findViewById<RecyclerView>(R.id.rvRecipes).adapter!!.itemCount == 6 }
    }
}
