/*
 * Wraps three authenticated ingredient requests to the remote API and returns each outcome as a
 * Result. Each method fetches a token from the user repository and sends it with the request. A
 * response code of 1 counts as success, and any other code becomes a failure carrying the server's
 * message. Thrown exceptions also become failures, except cancellation, which is rethrown. No
 * state is kept between calls.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.repository

import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.ApiService
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.UserIngredient
import kotlinx.coroutines.CancellationException

/**
 * 食材仓库，负责用户食材的增删查等操作
 */
class IngredientsRepository(
    private val apiService: ApiService,
    private val userRepository: UserRepository
) {

    /**
     * 添加单条食材记录。
     *
     * @param amount 数量
     * @param expiryDays 保鲜时效（天），为 null 时不提交该字段
     */
    suspend fun addIngredient(
        name: String,
        amount: String,
        expiryDays: Int? = null
    ): Result<UserIngredient> {
        return try {
            // If fetching the token throws, the catch below returns that exception as a failure.
            val token = userRepository.getAuthToken()

            // expiryDays is only added when present, so ("Milk", "1L", null) sends just name and
            // amount.
            val body = buildMap<String, Any> {
                put("name", name)
                put("amount", amount)
                if (expiryDays != null) {
                    put("expiryDays", expiryDays)
                }
            }

            val response = apiService.addIngredient(token, body)

            // Code 1 with null data is still treated as a failure here, unlike in getIngredients.
            if (response.code == 1 && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: CancellationException) {
            // A cancelled caller is not a failed request: it ends, and nothing is reported.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteIngredient(itemId: String): Result<Unit> {
        return try {
            val token = userRepository.getAuthToken()

            val response = apiService.deleteIngredient(token, itemId)

            // Only the code decides the outcome; any response data is ignored.
            if (response.code == 1) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getIngredients(): Result<List<UserIngredient>> {
        return try {
            val token = userRepository.getAuthToken()

            val response = apiService.getIngredients(token)

            if (response.code == 1) {
                // Code 1 with null data yields an empty list, so callers never receive null on
                // success.
                val ingredients = response.data ?: emptyList()
                Result.success(ingredients)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
