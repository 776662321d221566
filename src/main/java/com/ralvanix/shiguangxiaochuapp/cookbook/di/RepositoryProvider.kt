/*
 * Builds one instance of each repository in init and hands them out to screens. All repositories
 * share one ApiService taken from HttpClient at init time, and those needing a token share the
 * same UserRepository. Calling any getter before init throws, since the fields are lateinit.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.di

import android.content.Context
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.data.local.PreferencesManager
import com.ralvanix.shiguangxiaochuapp.cookbook.data.repository.AuthRepository
import com.ralvanix.shiguangxiaochuapp.cookbook.data.repository.CategoryRepository
import com.ralvanix.shiguangxiaochuapp.cookbook.data.repository.IngredientsRepository
import com.ralvanix.shiguangxiaochuapp.cookbook.data.repository.MealPlanRepository
import com.ralvanix.shiguangxiaochuapp.cookbook.data.repository.RecipeRepository
import com.ralvanix.shiguangxiaochuapp.cookbook.data.repository.UserRepository

/**
 * 仓库的单一来源。应用的 Activity 用 application context 调用 init；
 * 同一个 Application 只建一次仓库。
 */
object RepositoryProvider {

    private var appContext: Context? = null
    private lateinit var userRepository: UserRepository
    private lateinit var authRepository: AuthRepository
    private lateinit var categoryRepository: CategoryRepository
    private lateinit var ingredientsRepository: IngredientsRepository
    private lateinit var mealPlanRepository: MealPlanRepository

    lateinit var recipeRepository: RecipeRepository
        private set

    fun init(context: Context) {
        val application = context.applicationContext
        // Identity check: MainActivity and LoginActivity both call init, but only the first call
        // for a given application builds repositories. A different application object rebuilds
        // them all.
        if (appContext === application) return
        appContext = application
        // The service is captured here, so a later HttpClient.baseUrl change reaches these
        // repositories only if init rebuilds them.
        val apiService = HttpClient.apiService
        userRepository = UserRepository(PreferencesManager(application))
        authRepository = AuthRepository(apiService)
        categoryRepository = CategoryRepository(apiService)
        ingredientsRepository = IngredientsRepository(apiService, userRepository)
        mealPlanRepository = MealPlanRepository(apiService, userRepository)
        recipeRepository = RecipeRepository(apiService, userRepository)
    }

    fun getUserRepository() = userRepository
    fun getAuthRepository() = authRepository
    fun getCategoryRepository() = categoryRepository
    fun getIngredientsRepository() = ingredientsRepository
    fun getMealPlanRepository() = mealPlanRepository
}
