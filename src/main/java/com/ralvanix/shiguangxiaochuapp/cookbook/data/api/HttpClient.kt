package com.ralvanix.shiguangxiaochuapp.cookbook.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 客户端。instance 与 apiService 是同一个服务。
 * 后端地址是一项设置：系统属性 cookbook.api.url，默认指向本机 127.0.0.1:8080。
 */
object HttpClient {

    const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/api/"

    /**
     * Setting it drops the cached service. Repositories keep the service they were built with, so
     * it is set before RepositoryProvider.init (tests point it at the backend stand-in).
     */
    var baseUrl: String = System.getProperty("cookbook.api.url") ?: DEFAULT_BASE_URL
        set(value) {
            field = value
            service = null
        }

    private var service: ApiService? = null

    val apiService: ApiService
        get() = service ?: createApiService().also { service = it }

    val instance: ApiService
        get() = apiService

    fun createApiService(): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun buildAuthToken(token: String): String = "Bearer $token"
}
