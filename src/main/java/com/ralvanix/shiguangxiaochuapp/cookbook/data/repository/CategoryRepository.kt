/*
 * Turns the grouped-category call into a Result. Code 1 gives success, with a null data list
 * becoming an empty one. Any other code fails with the server message, and a thrown exception
 * fails with that exception.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.repository

import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.ApiService
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.CategoryGroup

class CategoryRepository(private val apiService: ApiService) {

    /**
     * 获取分组后的分类（每组带子分类）
     */
    suspend fun getCategoriesGrouped(): Result<List<CategoryGroup>> {
        return try {
            val response = apiService.getCategoriesGrouped()
            if (response.code == 1) {
                Result.success(response.data ?: emptyList())
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
