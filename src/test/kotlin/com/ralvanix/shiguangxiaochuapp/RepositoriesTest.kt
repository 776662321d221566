package com.ralvanix.shiguangxiaochuapp

import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.data.local.PreferencesManager
import com.ralvanix.shiguangxiaochuapp.cookbook.data.repository.AuthRepository
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

/** The repositories against the backend stand-in, as the screens call them. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {

    @Before
    fun setUp() {
        // Needed before each test because the unreachable-backend test overwrites the global
        // HttpClient.baseUrl.
        TestBackend.use()
        RepositoryProvider.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun `login takes only the code that was sent, and getMe knows the token`() = runBlocking {
        val auth = RepositoryProvider.getAuthRepository()
        val phone = TestBackend.newPhone()
        assertTrue(auth.sendCode(phone).isSuccess)
        assertTrue(auth.sendCode("").isFailure)
        // issuedCodes holds the last random six-digit code per phone, so reading it plays the part
        // of receiving the SMS.
        val code = TestBackend.server.issuedCodes.getValue(phone)
        // Picks a guess that surely differs from the real code: a code of 123456 gets 654321, and
        // any other code gets 123456.
        val wrong = if (code == "123456") "654321" else "123456"
        assertTrue(auth.login(phone, wrong).isFailure)

        // A successful login removes the phone from issuedCodes, which is why the same code fails
        // further down.
        val login = auth.login(phone, code).getOrThrow()
        assertEquals(phone, login.user.phone)
        assertEquals("bearer", login.tokenType)
        assertEquals(phone, auth.getMe(login.accessToken).getOrThrow()!!.phone)
        assertNull(auth.getMe("not-a-token").getOrThrow())
        // A code is good for one login only.
        assertTrue(auth.login(phone, code).isFailure)
    }

    @Test
    fun `a backend that can't be reached is a failure, not a crash`() = runBlocking {
        // Nothing is expected to listen on port 1 of the loopback address, so the connection is
        // refused.
        HttpClient.baseUrl = "http://127.0.0.1:1/api/"
        assertTrue(AuthRepository(HttpClient.apiService).getMe("x").isFailure)
    }

    @Test
    fun `fridge items are added, listed with freshness, and deleted`() = runBlocking {
        logIn()
        val repo = RepositoryProvider.getIngredientsRepository()
        // Milk gets 1 day to expiry, rice 30 days and salt none.
        val milk = repo.addIngredient("牛奶", "1盒", 1).getOrThrow()
        repo.addIngredient("大米", "5kg", 30).getOrThrow()
        repo.addIngredient("盐", "1包").getOrThrow()
        assertTrue(repo.addIngredient("", "1").isFailure)

        val byName = repo.getIngredients().getOrThrow().associateBy { it.name }
        assertEquals(listOf("盐", "大米", "牛奶"), repo.getIngredients().getOrThrow().map { it.name })
        // Expiry is now plus one day; read moments later, the days left round up from just under 1
        // to 1, and 1 or less counts as expiring. Rice has 30 days left, above 3, so it is fresh.
        assertEquals("expiring" to 1, byName.getValue("牛奶").let { it.freshness to it.expiryDays })
        assertEquals("fresh" to 30, byName.getValue("大米").let { it.freshness to it.expiryDays })
        assertNull(byName.getValue("盐").expiryDays)

        assertTrue(repo.deleteIngredient(milk.id).isSuccess)
        assertTrue(repo.deleteIngredient(milk.id).isFailure)
        assertEquals(listOf("盐", "大米"), repo.getIngredients().getOrThrow().map { it.name })
    }

    @Test
    fun `per-user calls are refused without a login`() = runBlocking {
        assertTrue(RepositoryProvider.getIngredientsRepository().getIngredients().isFailure)
        assertTrue(RepositoryProvider.recipeRepository.getFavorites().isFailure)
    }

    @Test
    fun `meal plans are listed by date range and deleted`() = runBlocking {
        logIn()
        val repo = RepositoryProvider.getMealPlanRepository()
        val plan = repo.addMealPlan("2026-03-02", "早餐", "r4", "燕麦牛奶粥", 10).getOrThrow()!!
        repo.addMealPlan("2026-03-09", "午餐", "r1", "番茄炒蛋").getOrThrow()
        assertTrue(repo.addMealPlan("", "午餐", "r1", "番茄炒蛋").isFailure)

        val week = repo.getMealPlans("2026-03-02", "2026-03-08").getOrThrow()
        assertEquals(listOf("燕麦牛奶粥"), week.map { it.recipe_name })
        assertEquals(10, week.single().recipe_time)
        assertEquals(2, repo.getMealPlans("2026-03-01", "2026-03-31").getOrThrow().size)

        assertTrue(repo.deleteMealPlan(plan.id).isSuccess)
        assertTrue(repo.getMealPlans("2026-03-02", "2026-03-08").getOrThrow().isEmpty())
    }

    @Test
    fun `favourites are added, listed and removed`() = runBlocking {
        logIn()
        val repo = RepositoryProvider.recipeRepository
        assertTrue(repo.addFavorite("r2").isSuccess)
        // Favourite ids are checked against the recipes in the data file, and an unknown id gets
        // 404.
        assertTrue(repo.addFavorite("no-such-recipe").isFailure)
        assertEquals(listOf("青椒土豆丝"), repo.getFavorites().getOrThrow().map { it.name })
        assertTrue(repo.removeFavorite("r2").isSuccess)
        assertTrue(repo.removeFavorite("r2").isFailure)
        assertTrue(repo.getFavorites().getOrThrow().isEmpty())
    }

    @Test
    fun `categories come grouped with their children`() = runBlocking {
        val groups = RepositoryProvider.getCategoryRepository().getCategoriesGrouped().getOrThrow()
        assertEquals(listOf("中式菜系", "早餐", "烘焙"), groups.map { it.name })
        assertEquals(listOf("家常小炒", "炖菜蒸菜"), groups[0].children.map { it.name })
        assertTrue(groups[2].children.isEmpty())
    }

    @Test
    fun `the login is stored on the device until logout`() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // logIn stores the token, user id, phone and nickname through the user repository, as the
        // login screen does.
        val phone = logIn()
        val users = RepositoryProvider.getUserRepository()
        assertTrue(users.isLoggedIn.first())
        val stored = PreferencesManager(app)
        assertEquals(phone, stored.getPhoneFlow().first())
        assertTrue(stored.getTokenFlow().first().isNotEmpty())
        assertEquals("Bearer " + stored.getTokenFlow().first(), users.getAuthToken())

        users.updateNickname("小厨")
        users.updateAvatar("avatar.png")
        assertEquals("小厨" to "avatar.png", users.userInfo.first().let { it.nickname to it.avatar })
        // A second UserRepository over a new PreferencesManager, loaded by init(), shows that
        // nickname, avatar and phone were written to storage and not only kept in the first
        // repository.
        val fresh = com.ralvanix.shiguangxiaochuapp.cookbook.data.repository.UserRepository(PreferencesManager(app))
        fresh.init()
        val info = fresh.userInfo.first()
        assertEquals(listOf(phone, "小厨", "avatar.png"), listOf(info.phone, info.nickname, info.avatar))
        assertTrue(info.isLoggedIn)

        // After logout the stored token is empty, and both checkIsLoggedIn and the token flow
        // reflect that.
        users.logout()
        assertEquals("", PreferencesManager(app).getTokenFlow().first())
        assertFalse(users.checkIsLoggedIn())
        assertEquals("", users.token.first())
    }
}
