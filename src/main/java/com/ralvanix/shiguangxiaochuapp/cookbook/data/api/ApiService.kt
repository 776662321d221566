/*
 * Declares every backend call as a Retrofit suspend function, one HTTP request each; the
 * repositories and RecipeListFragment reach it through HttpClient.apiService. Paths are relative
 * with no leading slash, so they resolve under the base URL's /api/ path. Calls tied to a user
 * take the Authorization header as their first parameter, while browsing calls such as scenes,
 * recipes and categories take none.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.api

import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.ApiResponse
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.CategoryGroup
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.CategoryRecipesData
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.LoginResponse
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.LoginUserInfo
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.MealPlan
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.PageData
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.SceneCategory
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.SendCodeResponse
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.UserIngredient
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * 后端接口。除 login/sendCode 外都返回 ApiResponse，code == 1 表示成功；
 * token 参数是完整的 Authorization 值（HttpClient.buildAuthToken）。
 */
interface ApiService {

    /**
     * The Map body is written as a JSON object by the Gson converter that HttpClient installs, so
     * the map keys become the JSON field names.
     */
    @POST("auth/send-code")
    suspend fun sendCode(@Body body: Map<String, String>): SendCodeResponse

    @POST("auth/login")
    suspend fun login(@Body body: Map<String, String>): LoginResponse

    @GET("auth/me")
    suspend fun getMe(@Header("Authorization") authorization: String): ApiResponse<LoginUserInfo>

    @GET("scenes")
    suspend fun getScenes(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): ApiResponse<List<SceneCategory>>

    @GET("recipes")
    suspend fun getRecipes(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): ApiResponse<PageData<Recipe>>

    @GET("recipes/featured")
    suspend fun getFeaturedRecipe(): ApiResponse<Recipe>

    @GET("recipes/by-category")
    suspend fun getRecipesByCategory(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): ApiResponse<CategoryRecipesData>

    @GET("recipes/detail")
    suspend fun getRecipeDetail(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Recipe>

    @GET("categories/grouped")
    suspend fun getCategoriesGrouped(): ApiResponse<List<CategoryGroup>>

    @GET("favorites")
    suspend fun getFavorites(@Header("Authorization") token: String): ApiResponse<List<Recipe>>

    @POST("favorites")
    suspend fun addFavorite(@Header("Authorization") token: String, @Body body: Map<String, String>): ApiResponse<Any>

    /**
     * recipeId is URL-encoded into the path, so an id containing a slash still stays one path
     * segment.
     */
    @DELETE("favorites/{recipeId}")
    suspend fun removeFavorite(@Header("Authorization") token: String, @Path("recipeId") recipeId: String): ApiResponse<Any>

    @GET("ingredients")
    suspend fun getIngredients(@Header("Authorization") token: String): ApiResponse<List<UserIngredient>>

    @POST("ingredients")
    suspend fun addIngredient(@Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<UserIngredient>

    @DELETE("ingredients/{itemId}")
    suspend fun deleteIngredient(@Header("Authorization") token: String, @Path("itemId") itemId: String): ApiResponse<Any>

    @GET("meal-plans")
    suspend fun getMealPlans(@Header("Authorization") token: String, @QueryMap params: Map<String, String>): ApiResponse<List<MealPlan>>

    @POST("meal-plans")
    suspend fun addMealPlan(@Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<MealPlan>

    /**
     * Unlike the other delete calls, the plan id is an Int; it goes into the path as its decimal
     * text, e.g. 42 becomes meal-plans/42.
     */
    @DELETE("meal-plans/{planId}")
    suspend fun deleteMealPlan(@Header("Authorization") token: String, @Path("planId") planId: Int): ApiResponse<Any>
}
