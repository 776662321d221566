/*
 * Builds the home screen from three parallel network requests (scene categories, one featured
 * recipe and a first page of recipes), then lets the user switch scenes to reload the recipe grid.
 * initViews binds the views and sets up the grid, and initData starts loadData, whose results flow
 * through updateUI into the featured card, the scene tag row and the adapter. Tapping a tag goes
 * through selectScene to loadRecipesByScene, which replaces the list for that category. The fields
 * scenes, recipes and selectedSceneId hold the state these paths share, and all coroutines run in
 * one main-thread scope whose children are cancelled when the view is destroyed.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.ApiResponse
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.CategoryRecipesData
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.PageData
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.SceneCategory
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.MainContentFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 首页 Fragment
 *
 * 采用卡片式设计：
 * - 搜索栏
 * - 精选推荐大卡片
 * - 场景分类快速入口
 * - 菜谱列表
 */
class HomeFragment : BaseFragment() {

    /**
     * Runs on the main thread so results can be written straight into views; network calls hop to
     * Dispatchers.IO inside each coroutine. The SupervisorJob keeps the scope alive after a failed
     * child, so later scene loads can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // === 搜索栏 ===
    private lateinit var searchBar: LinearLayout

    // === 精选卡片 ===
    private lateinit var featuredCardContainer: View
    /**
     * The lateinit views below are bound only in initViews; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ivFeaturedRecipe: ImageView
    private lateinit var tvFeaturedName: TextView
    private lateinit var tvFeaturedInfo: TextView
    private lateinit var tvFeaturedCalories: TextView
    private lateinit var tvTimeBadge: TextView
    private lateinit var tvChefBadge: TextView

    // === 场景栏 ===
    private lateinit var btnViewAll: TextView
    private lateinit var sceneContainer: LinearLayout
    private lateinit var tvSceneName: TextView
    private lateinit var tvRecipeCount: TextView
    private lateinit var rvRecipes: RecyclerView
    private lateinit var emptyState: View
    private lateinit var progressBar: View

    private var scenes: List<SceneCategory> = emptyList()
    /**
     * Recipes currently in the grid; replaced on each successful load and cleared when a scene is
     * chosen.
     */
    private var recipes: List<Recipe> = emptyList()
    /**
     * Empty means no scene is selected yet, and updateUI then picks the first scene.
     * loadRecipesByScene compares its id with this field to drop replies for an older selection.
     */
    private var selectedSceneId: String = ""

    private lateinit var recipeAdapter: RecipeAdapter

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun initViews(view: View) {
        // 统一处理状态栏insets - 设置占位View高度
        val placeholderView = view.findViewById<View>(R.id.statusBarPlaceholder)
        // The placeholder's height follows the top status bar inset; for example, a 24dp bar at
        // density 3 gives 72px. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(placeholderView) { v: View, insets: WindowInsetsCompat ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // 直接使用系统给出的状态栏高度
            val statusBarHeight = statusBarInsets.top
            println("initView: 状态栏高度 = $statusBarHeight")
            // 设置占位View的高度
            v.layoutParams.height = statusBarHeight
            insets
        }

        // 初始化搜索栏
        searchBar = view.findViewById(R.id.searchBar)

        // 初始化精选卡片
        featuredCardContainer = view.findViewById(R.id.featuredCardContainer)
        ivFeaturedRecipe = view.findViewById(R.id.ivFeaturedRecipe)
        tvFeaturedName = view.findViewById(R.id.tvFeaturedName)
        tvFeaturedInfo = view.findViewById(R.id.tvFeaturedInfo)
        tvFeaturedCalories = view.findViewById(R.id.tvFeaturedCalories)
        tvTimeBadge = view.findViewById(R.id.tvTimeBadge)
        // 精选卡片点击
        featuredCardContainer.setOnClickListener { }
        tvChefBadge = view.findViewById(R.id.tvChefBadge)

        // 初始化场景栏
        btnViewAll = view.findViewById(R.id.btnViewAll)
        sceneContainer = view.findViewById(R.id.sceneContainer)
        tvSceneName = view.findViewById(R.id.tvSceneName)
        tvRecipeCount = view.findViewById(R.id.tvRecipeCount)
        rvRecipes = view.findViewById(R.id.rvRecipes)
        emptyState = view.findViewById(R.id.emptyState)
        progressBar = view.findViewById(R.id.progressBar)

        setupRecyclerView()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        // 搜索栏点击
        searchBar.setOnClickListener { }
        // 查看全部
        btnViewAll.setOnClickListener { }
    }

    /**
     * The decoration's span count of 2 must match the GridLayoutManager's, or the spacing is
     * computed for the wrong number of columns.
     */
    private fun setupRecyclerView() {
        // 双列网格布局
        rvRecipes.layoutManager = GridLayoutManager(context, 2)
        // 设置间距（12dp -> px）
        rvRecipes.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(12), true))

        // The click only navigates when the parent fragment is a MainContentFragment; the safe
        // cast makes the tap a no-op otherwise.
        recipeAdapter = RecipeAdapter { recipe ->
            // 点击菜谱，跳转到详情页（通过 MainContentFragment 跳转）
            println("setupRecyclerView: 点击菜谱 ${recipe.name}, id=${recipe.id}")
            (parentFragment as? MainContentFragment)?.showRecipeDetail(recipe.id)
        }
        // 设置稳定 ID
        recipeAdapter.setHasStableIds(true)
        // Stable ids are switched on before the adapter is attached, because RecyclerView.Adapter
        // rejects that change once observers are registered. The view cache of 20 matches the page
        // size of 20 used by both loads.
        rvRecipes.adapter = recipeAdapter
        // 禁用动画
        rvRecipes.itemAnimator = null
        // 设置缓存大小
        rvRecipes.setItemViewCacheSize(20)
    }

    override fun initData() {
        // Starts the initial parallel load; it relies on initViews having bound the views, since
        // showLoading writes to them immediately.
        loadData()
    }

    // ==================== 数据加载 ====================

    private fun loadData() {
        showLoading()
        // The three requests start together as async children on Dispatchers.IO, and only the
        // awaits below wait on them, so the total time is about that of the slowest request, not
        // the sum.
        scope.launch {
            try {
                // 并行加载数据
                val scenesDeferred = async(Dispatchers.IO) {
                    try {
                        val response = HttpClient.instance.getScenes(mapOf("page" to 1, "pageSize" to 20))
                        println("loadData: 场景列表响应 = $response")
                        response
                    }
                    catch (e: Exception) {
                        // A thrown request becomes a code-500 response instead of failing the
                        // await, so one failing endpoint leaves the other two results usable; for
                        // example, a scenes failure still shows the featured card and recipes.
                        ApiResponse<List<SceneCategory>>(code = 500, message = e.message ?: "请求失败", data = null)
                    }
                }
                val featuredDeferred = async(Dispatchers.IO) {
                    try {
                        val response = HttpClient.instance.getFeaturedRecipe()
                        println("loadData: 精选菜谱响应 = $response")
                        response
                    }
                    catch (e: Exception) {
                        ApiResponse<Recipe>(code = 500, message = e.message ?: "请求失败", data = null)
                    }
                }
                val recipesDeferred = async(Dispatchers.IO) {
                    try {
                        val response = HttpClient.instance.getRecipes(mapOf("page" to 1, "pageSize" to 20))
                        println("loadData: 菜谱列表响应 code=${response.code}, data=${response.data}")
                        response
                    }
                    catch (e: Exception) {
                        ApiResponse<PageData<Recipe>>(code = 500, message = e.message ?: "请求失败", data = null)
                    }
                }

                // 等待所有请求完成
                val scenesResponse = scenesDeferred.await()
                val featuredResponse = featuredDeferred.await()
                val recipesResponse = recipesDeferred.await()

                println("  - 场景列表: code=${scenesResponse.code}, data=${scenesResponse.data?.size}条")
                println("  - 精选菜谱: code=${featuredResponse.code}, data=${featuredResponse.data?.name}")
                println("  - 菜谱列表: code=${recipesResponse.code}, data=${recipesResponse.data?.list?.size}条")

                // 解析结果
                val scenesList = if (scenesResponse.code == 1) scenesResponse.data ?: emptyList() else emptyList()
                // Only code 1 counts as success. Any other code, including the synthetic 500,
                // becomes an empty list or a null featured recipe, and null data with code 1 is
                // treated the same way.
                val featured = if (featuredResponse.code == 1) featuredResponse.data else null
                val recipesList = if (recipesResponse.code == 1) recipesResponse.data?.list ?: emptyList() else emptyList()

                println("loadData: 更新UI - scenes=${scenesList.size}, featured=${featured?.name}, recipes=${recipesList.size}")

                // updateUI runs on the main thread because launch inherits Dispatchers.Main from
                // the scope.
                updateUI(scenesList, featured, recipesList)
            }
            catch (e: CancellationException) {
                // Cancellation from onDestroyView is rethrown rather than reported, so no toast or
                // view update happens after the view is gone.
                throw e
            }
            catch (e: Exception) {
                // Catches exceptions raised outside the per-request catches, such as while
                // updating the UI.
                showLoadError()
            }
        }
    }

    // ==================== UI 更新 ====================

    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        rvRecipes.visibility = View.GONE
        emptyState.visibility = View.GONE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * Uses the empty state as the error view along with a toast; callers do not need to hide the
     * progress bar first.
     */
    private fun showLoadError() {
        hideProgressBar()
        rvRecipes.visibility = View.GONE
        emptyState.visibility = View.VISIBLE
        Toast.makeText(context, "加载失败，请检查网络", Toast.LENGTH_SHORT).show()
    }

    private fun updateUI(
        scenes: List<SceneCategory>,
        featured: Recipe?,
        recipes: List<Recipe>
    ) {
        // 隐藏加载状态
        hideProgressBar()

        // 保存数据
        this.scenes = scenes
        this.recipes = recipes

        // 1. 更新精选推荐卡片（有数据时显示，无数据时隐藏）
        if (featured != null) {
            println("updateUI: 显示精选菜谱 ${featured.name}")
            featuredCardContainer.visibility = View.VISIBLE
            ivFeaturedRecipe.visibility = View.VISIBLE
            tvFeaturedName.visibility = View.VISIBLE
            tvFeaturedInfo.visibility = View.VISIBLE
            tvFeaturedName.text = featured.name
            tvFeaturedCalories.text = featured.calories.toString()
            tvTimeBadge.text = "⏱️ ${featured.time}分钟"
            // Lists up to three ingredient names; for example, egg, tomato, salt and rice give
            // "egg · tomato · salt", and with no ingredients the text is empty.
            tvFeaturedInfo.text = featured.ingredients.take(3).joinToString(" · ") { it.name }
            // Glide.with(this) ties the request to the fragment's lifecycle; the card background
            // is shown while loading and on failure.
            Glide.with(this)
                .load(featured.image)
                .placeholder(R.drawable.bg_card)
                .error(R.drawable.bg_card)
                .into(ivFeaturedRecipe)
        }
        else {
            // 接口返回为空时隐藏精选卡片
            featuredCardContainer.visibility = View.GONE
        }

        // 2. 更新场景选择（动态创建）
        println("updateUI: 更新场景选择 ${scenes.size}个场景")
        renderSceneTags(scenes)

        // 3. 更新菜谱列表
        if (recipes.isEmpty()) {
            // When the list is empty, the count text is left as it was.
            rvRecipes.visibility = View.GONE
            emptyState.visibility = View.VISIBLE
        }
        else {
            println("updateUI: 显示菜谱列表 ${recipes.size}个菜谱")
            rvRecipes.visibility = View.VISIBLE
            emptyState.visibility = View.GONE
            // The count below uses the same size; for example, 20 recipes show "20道精选".
            recipeAdapter.submitList(recipes)
            // 更新菜谱计数
            tvRecipeCount.text = "${recipes.size}道精选"
        }

        // 4. 默认选中第一个场景（仅在 selectedSceneId 为空时）
        if (selectedSceneId.isEmpty() && scenes.isNotEmpty()) {
            // Runs only while no scene has been chosen, so a later call keeps the user's choice.
            // It sets the id and title but starts no scene load, leaving the grid on the general
            // recipe list.
            selectedSceneId = scenes[0].id
            tvSceneName.text = scenes[0].name
            println("updateUI: 默认选中场景 ${scenes[0].name}")
        }
    }

    /**
     * 渲染场景标签列表
     */
    private fun renderSceneTags(scenes: List<SceneCategory>) {
        // Every call rebuilds the whole row, which is how the selection styling changes: the tag
        // whose id equals selectedSceneId is drawn selected and all others unselected.
        sceneContainer.removeAllViews()

        scenes.forEach { scene ->
            val tagView = createSceneTag(scene, scene.id == selectedSceneId)
            sceneContainer.addView(tagView)
        }
    }

    /**
     * 创建场景标签
     */
    private fun createSceneTag(scene: SceneCategory, isSelected: Boolean): View {
        val textView = TextView(requireContext()).apply {
            // 使用 icon 作为标签前缀（如果是 emoji）
            val displayText = if (scene.icon.contains("http")) {
                // 如果是 URL，只显示名称
                scene.name
            }
            else {
                // 如果是 emoji，显示 emoji + 名称
                "${scene.icon} ${scene.name}"
            }
            // An icon containing "http" is taken as an image URL and dropped from the text;
            // anything else, such as an emoji, is put before the name, so icon "🍳" and name "早餐"
            // give "🍳 早餐".
            text = displayText
            textSize = 14f
            setTextColor(ContextCompat.getColor(requireContext(), if (isSelected) R.color.text_on_gold else R.color.text_primary))
            setBackgroundResource(if (isSelected) R.drawable.bg_label_selected else R.drawable.bg_tag_unselected)
            // The padding and the margin below are raw pixel values, not dp, so their visual size
            // varies with screen density.
            setPadding(24, 12, 24, 12)

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.marginEnd = 12
            this.layoutParams = layoutParams

            setOnClickListener {
                selectScene(scene)
            }
        }
        return textView
    }

    /**
     * 选中场景
     */
    private fun selectScene(scene: SceneCategory) {
        // Tapping the tag that is already selected does nothing, which avoids a redundant reload.
        if (selectedSceneId == scene.id) return

        println("selectScene: 选中场景 ${scene.name} (${scene.id})")

        // 更新选中状态
        selectedSceneId = scene.id
        tvSceneName.text = scene.name

        // 重新渲染标签
        renderSceneTags(this.scenes)

        // 清空当前菜谱列表
        recipes = emptyList()
        // The old scene's recipes are cleared before the request starts, so the grid never shows
        // them under the new title; submitList(null) empties the adapter.
        recipeAdapter.submitList(null)
        tvRecipeCount.text = "0道精选"

        // 隐藏空状态和显示加载状态
        rvRecipes.visibility = View.GONE
        emptyState.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        // 加载该场景下的菜谱
        loadRecipesByScene(scene.id)
    }

    /**
     * 根据场景加载菜谱
     */
    private fun loadRecipesByScene(categoryId: String) {
        println("loadRecipesByScene: 加载场景 $categoryId 的菜谱")

        // 显示加载状态
        progressBar.visibility = View.VISIBLE
        emptyState.visibility = View.GONE

        // The request uses the keys category_id and page_size, again asking for page 1 with 20
        // items.
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    try {
                        val result = HttpClient.instance.getRecipesByCategory(
                            mapOf(
                                "category_id" to categoryId,
                                "page" to 1,
                                "page_size" to 20
                            )
                        )
                        println("loadRecipesByScene: 响应 code=${result.code}, data=${result.data?.list?.size}条")
                        result
                    }
                    catch (e: Exception) {
                        ApiResponse<CategoryRecipesData>(
                            code = 500,
                            message = e.message ?: "请求失败",
                            data = null
                        )
                    }
                }

                // A reply for a scene that is no longer selected is dropped.
                if (categoryId != selectedSceneId) return@launch
                // Without the guard above, choosing scene A and then B quickly could let A's late
                // reply overwrite B's list; the spinner is hidden only for the scene still
                // selected.
                hideProgressBar()

                // A non-1 code covers both server errors and the synthetic 500 built in the catch
                // above.
                when (response.code) {
                    1 -> {
                        val recipesList = response.data?.list ?: emptyList()
                        // Stores the new page so the field matches the grid; an empty page shows
                        // the empty state and a count of 0.
                        recipes = recipesList
                        recipeAdapter.submitList(recipesList)
                        // 更新计数
                        tvRecipeCount.text = "${recipesList.size}道精选"
                        // 控制空状态显示
                        if (recipesList.isEmpty()) {
                            rvRecipes.visibility = View.GONE
                            emptyState.visibility = View.VISIBLE
                        }
                        else {
                            rvRecipes.visibility = View.VISIBLE
                            emptyState.visibility = View.GONE
                        }
                    }
                    else -> {
                        println("loadRecipesByScene: 请求失败 ${response.message}")
                        // The server's message is toasted here, and showLoadError then adds its
                        // own generic toast.
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        showLoadError()
                    }
                }
            }
            catch (e: CancellationException) {
                throw e
            }
            catch (e: Exception) {
                hideProgressBar()
                showLoadError()
            }
        }
    }

    /**
     * dp转px
     */
    private fun dpToPx(dp: Int): Int {
        // Converts by the screen density and truncates toward zero; for example, 12dp at density
        // 2.625 is 31.5, returned as 31.
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the scope's children stops pending loads from resuming and touching views after
        // they are destroyed; the scope itself stays usable for a recreated view. The SupervisorJob
        // means a failing child does not cancel its siblings before this point.
        scope.coroutineContext.cancelChildren()
    }
}
