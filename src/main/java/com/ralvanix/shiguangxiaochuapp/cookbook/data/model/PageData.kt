/*
 * Wraps one page of items of any type with its paging counters.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.data.model

data class PageData<T>(
    val list: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val page_size: Int = 10,
    val total_pages: Int = 0
)
