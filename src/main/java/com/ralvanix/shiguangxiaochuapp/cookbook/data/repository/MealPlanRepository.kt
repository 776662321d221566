/*
 * Wraps the meal-plan API calls for adding, deleting and listing by date range so each returns a
 * Result instead of throwing. Each method first gets the auth token from the user repository, then
 * calls the service. Response code 1 counts as success, any other code becomes a failure holding
 * the server message, and exceptions from either step are caught as failures.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.repository

import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.ApiService
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.MealPlan

class MealPlanRepository(
    private val apiService: ApiService,
    private val userRepository: UserRepository
) {
    
    suspend fun addMealPlan(
        date: String,
        mealType: String,
        recipeId: String,
        recipeName: String,
        recipeTime: Int? = null
    ): Result<MealPlan?> {
        return try {
            val token = userRepository.getAuthToken()
            val data = mutableMapOf<String, Any>(
                "date" to date,
                "meal_type" to mealType,
                "recipe_id" to recipeId,
                "recipe_name" to recipeName
            )
            // recipe_time is added only when given, so a null time leaves the key out of the
            // request.
            recipeTime?.let { data["recipe_time"] = it }
            
            val response = apiService.addMealPlan(token, data)
            if (response.code == 1) {
                // The returned plan may still be null on success, hence the nullable result type.
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    suspend fun deleteMealPlan(planId: Int): Result<Unit> {
        return try {
            val token = userRepository.getAuthToken()
            val response = apiService.deleteMealPlan(token, planId)
            if (response.code == 1) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    suspend fun getMealPlans(startDate: String, endDate: String): Result<List<MealPlan>> {
        return try {
            val token = userRepository.getAuthToken()
            val params = mapOf(
                "start_date" to startDate,
                "end_date" to endDate
            )
            val response = apiService.getMealPlans(token, params)
            if (response.code == 1) {
                // A missing list from the server becomes an empty list, so callers still see
                // success.
                Result.success(response.data ?: emptyList())
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
