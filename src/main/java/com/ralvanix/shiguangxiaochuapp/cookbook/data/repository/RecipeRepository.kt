/*
 * Adds, removes and lists favorites for the current user. Each call asks userRepository for the
 * Authorization value and makes one request. Code 1 maps to success, and any other code maps to a
 * failure carrying the server message.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.repository

import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.ApiService
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe

/**
 * 收藏相关操作，与其他仓库一样先取 token，code == 1 才算成功。
 */
class RecipeRepository(
    private val apiService: ApiService,
    private val userRepository: UserRepository
) {

    suspend fun addFavorite(recipeId: String): Result<Unit> {
        return try {
            // getAuthToken runs inside the try, so an error from it becomes a failure Result just
            // like a network error. The body is the JSON object {"recipe_id": recipeId}.
            val response = apiService.addFavorite(userRepository.getAuthToken(), mapOf("recipe_id" to recipeId))
            if (response.code == 1) Result.success(Unit) else Result.failure(Exception(response.message))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun removeFavorite(recipeId: String): Result<Unit> {
        return try {
            val response = apiService.removeFavorite(userRepository.getAuthToken(), recipeId)
            if (response.code == 1) Result.success(Unit) else Result.failure(Exception(response.message))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getFavorites(): Result<List<Recipe>> {
        return try {
            val response = apiService.getFavorites(userRepository.getAuthToken())
            // A null data list on success reads as having no favorites.
            if (response.code == 1) Result.success(response.data ?: emptyList())
            else Result.failure(Exception(response.message))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
