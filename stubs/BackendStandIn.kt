/*
 * Stand-in for the cookbook app's own HTTP backend, which can't be had here. Not the real
 * server: a small working replacement on the JDK's com.sun.net.httpserver that serves every
 * ApiService call from backend-data.json (scenes, category groups, recipes, the featured one)
 * and keeps favourites, fridge items and meal plans per signed-in user in memory.
 * Sign-in is a plain stand-in: send-code issues a random code and prints it; login accepts
 * only that code. It listens on 127.0.0.1 only.
 */
package com.ralvanix.shiguangxiaochuapp.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

class BackendStandIn(port: Int = 0) {

    private class User(val id: Int, val phone: String) {
        val favorites = LinkedHashSet<String>()
        val ingredients = mutableListOf<JsonObject>()
        val mealPlans = mutableListOf<JsonObject>()
    }

    private val gson = Gson()
    private val data: JsonObject = javaClass.getResourceAsStream("/backend-data.json")!!
        .reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    private val recipes: List<JsonObject> = data.getAsJsonArray("recipes").map { it.asJsonObject }
    private val random = SecureRandom()
    private val nextId = AtomicInteger(1)

    /** The last code issued to each phone number (the stand-in's "SMS"). */
    val issuedCodes = mutableMapOf<String, String>()
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, User>()

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/api/") { exchange -> handle(exchange) }
        }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"

    fun start(): BackendStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange)
        } catch (e: Exception) {
            200 to fail(400, "请求有误: ${e.message}")
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, JsonElement> {
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val method = exchange.requestMethod
        val body = if (method == "POST") {
            exchange.requestBody.reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }.asJsonObject
        } else JsonObject()
        val user = exchange.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ")?.let { sessions[it] }
        val segments = path.split("/")

        return when {
            method == "POST" && path == "auth/send-code" -> 200 to sendCode(body)
            method == "POST" && path == "auth/login" -> login(body)
            method == "GET" && path == "auth/me" -> 200 to (user?.let { ok(userJson(it)) } ?: fail(401, "登录已失效"))
            method == "GET" && path == "scenes" -> 200 to ok(page(data.getAsJsonArray("scenes").toList(), query, "pageSize").first)
            method == "GET" && path == "recipes" -> 200 to recipePage(query)
            method == "GET" && path == "recipes/featured" -> 200 to (findRecipe(data.get("featured_id").asString)?.let { ok(it) } ?: fail(404, "暂无精选"))
            method == "GET" && path == "recipes/by-category" -> 200 to recipesByCategory(query)
            method == "GET" && path == "recipes/detail" -> 200 to (findRecipe(query["recipe_id"])?.let { ok(it) } ?: fail(404, "菜谱不存在"))
            method == "GET" && path == "categories/grouped" -> 200 to ok(data.getAsJsonArray("category_groups"))
            user == null -> 200 to fail(401, "请先登录")
            segments[0] == "favorites" -> 200 to favorites(user, method, body, segments.getOrNull(1))
            segments[0] == "ingredients" -> 200 to ingredients(user, method, body, segments.getOrNull(1))
            segments[0] == "meal-plans" -> 200 to mealPlans(user, method, body, query, segments.getOrNull(1))
            else -> 404 to fail(404, "没有这个接口")
        }
    }

    // ---- sign-in ----

    private fun sendCode(body: JsonObject): JsonElement {
        val phone = body.string("phone")
        if (phone.isNullOrBlank()) return JsonObject().apply { addProperty("success", false) }
        val code = (100000 + random.nextInt(900000)).toString()
        issuedCodes[phone] = code
        println("[backend stand-in] verification code for $phone: $code")
        return JsonObject().apply { addProperty("success", true) }
    }

    private fun login(body: JsonObject): Pair<Int, JsonElement> {
        val phone = body.string("phone")
        val code = body.string("code")
        if (phone == null || code == null || issuedCodes[phone] != code) return 401 to fail(401, "验证码错误")
        issuedCodes.remove(phone)
        val user = users.getOrPut(phone) { User(nextId.getAndIncrement(), phone) }
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return 200 to JsonObject().apply {
            add("user", userJson(user))
            addProperty("access_token", token)
            addProperty("token_type", "bearer")
        }
    }

    private fun userJson(user: User) = JsonObject().apply {
        addProperty("id", user.id)
        addProperty("phone", user.phone)
        addProperty("nickname", "厨友" + user.phone.takeLast(4))
        addProperty("is_active", true)
    }

    // ---- recipes ----

    private fun findRecipe(id: String?) = recipes.find { it.string("id") == id }

    private fun page(items: List<JsonElement>, query: Map<String, String>, sizeKey: String): Pair<JsonArray, Int> {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query[sizeKey]?.toIntOrNull()?.coerceAtLeast(1) ?: 10
        val slice = JsonArray().apply { items.drop((page - 1) * size).take(size).forEach { add(it) } }
        return slice to size
    }

    private fun recipePage(query: Map<String, String>): JsonElement {
        val (list, size) = page(recipes, query, "pageSize")
        return ok(JsonObject().apply {
            add("list", list)
            addProperty("total", recipes.size)
            addProperty("page", query["page"]?.toIntOrNull() ?: 1)
            addProperty("page_size", size)
            addProperty("total_pages", (recipes.size + size - 1) / size)
        })
    }

    /** A category is a sub-category (recipe.category) or a scene (recipe.scene_ids). */
    private fun recipesByCategory(query: Map<String, String>): JsonElement {
        val id = query["category_id"] ?: return fail(400, "缺少 category_id")
        val name = (data.getAsJsonArray("scenes") + data.getAsJsonArray("category_groups")
            .flatMap { it.asJsonObject.getAsJsonArray("children") })
            .map { it.asJsonObject }.find { it.string("id") == id }?.string("name")
            ?: return fail(404, "分类不存在")
        val matching = recipes.filter { r ->
            r.string("category") == id || r.getAsJsonArray("scene_ids").any { it.asString == id }
        }
        val (list, size) = page(matching, query, "page_size")
        return ok(JsonObject().apply {
            add("category", JsonObject().apply { addProperty("id", id); addProperty("name", name) })
            add("list", list)
            addProperty("total", matching.size)
            addProperty("page", query["page"]?.toIntOrNull() ?: 1)
            addProperty("page_size", size)
        })
    }

    // ---- per-user data ----

    private fun favorites(user: User, method: String, body: JsonObject, id: String?): JsonElement = when (method) {
        "GET" -> ok(JsonArray().apply { user.favorites.mapNotNull { findRecipe(it) }.forEach { add(it) } })
        "POST" -> {
            val recipeId = body.string("recipe_id")
            if (findRecipe(recipeId) == null) fail(404, "菜谱不存在")
            else { user.favorites.add(recipeId!!); ok(JsonNull.INSTANCE) }
        }
        "DELETE" -> if (user.favorites.remove(id)) ok(JsonNull.INSTANCE) else fail(404, "未收藏")
        else -> fail(405, "不支持")
    }

    private fun ingredients(user: User, method: String, body: JsonObject, id: String?): JsonElement = when (method) {
        "GET" -> ok(JsonArray().apply { user.ingredients.forEach { add(withFreshness(it)) } })
        "POST" -> {
            val name = body.string("name")
            if (name.isNullOrBlank()) fail(400, "食材名称不能为空")
            else {
                val now = System.currentTimeMillis()
                val item = JsonObject().apply {
                    addProperty("id", nextId.getAndIncrement().toString())
                    addProperty("name", name)
                    addProperty("amount", body.string("amount") ?: "")
                    addProperty("addedDate", now)
                    body.get("expiryDays")?.let { addProperty("expiryDate", now + (it.asDouble * DAY_MS).toLong()) }
                }
                user.ingredients.add(0, item)
                ok(withFreshness(item))
            }
        }
        "DELETE" -> if (user.ingredients.removeIf { it.string("id") == id }) ok(JsonNull.INSTANCE) else fail(404, "食材不存在")
        else -> fail(405, "不支持")
    }

    /** Days left round up; one day or less is expiring, up to three is moderate, more is fresh. */
    private fun withFreshness(item: JsonObject): JsonObject = item.deepCopy().apply {
        val expiry = item.get("expiryDate")?.asLong
        if (expiry == null) {
            addProperty("freshness", "fresh")
        } else {
            val daysLeft = ceil((expiry - System.currentTimeMillis()).toDouble() / DAY_MS).toInt()
            addProperty("expiryDays", daysLeft)
            addProperty("freshness", when {
                daysLeft <= 1 -> "expiring"
                daysLeft <= 3 -> "moderate"
                else -> "fresh"
            })
        }
    }

    private fun mealPlans(user: User, method: String, body: JsonObject, query: Map<String, String>, id: String?): JsonElement =
        when (method) {
            "GET" -> {
                val start = query["start_date"] ?: ""
                val end = query["end_date"] ?: "9999-12-31"
                ok(JsonArray().apply {
                    user.mealPlans.filter { it.string("date")!! in start..end }.forEach { add(it) }
                })
            }
            "POST" -> {
                val fields = listOf("date", "meal_type", "recipe_id", "recipe_name")
                if (fields.any { body.string(it).isNullOrBlank() }) fail(400, "规划信息不完整")
                else {
                    val plan = JsonObject().apply {
                        addProperty("id", nextId.getAndIncrement())
                        fields.forEach { addProperty(it, body.string(it)) }
                        body.get("recipe_time")?.let { addProperty("recipe_time", it.asInt) }
                    }
                    user.mealPlans.add(plan)
                    ok(plan)
                }
            }
            "DELETE" -> if (user.mealPlans.removeIf { it.string("id") == id }) ok(JsonNull.INSTANCE) else fail(404, "规划不存在")
            else -> fail(405, "不支持")
        }

    // ---- helpers ----

    private fun ok(data: JsonElement) = JsonObject().apply {
        addProperty("code", 1)
        addProperty("message", "success")
        add("data", data)
    }

    private fun fail(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
        add("data", JsonNull.INSTANCE)
    }

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&")
        .filter { it.contains("=") }
        .associate { part ->
            val (k, v) = part.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        private const val DAY_MS = 86_400_000L
    }
}
