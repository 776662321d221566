/*
 * Shows one recipe's details for the id passed in the arguments. initViews reads that id and binds
 * every view and listener, then initData fetches the recipe on the IO dispatcher and bindRecipe
 * fills the header, tags, ingredients, steps and nutrition grid on the main thread before the
 * favorite state is queried. All network and repository work runs in one main-dispatcher scope,
 * which is cancelled in onDestroyView. The loaded recipe, its id and the favorite flag are shared
 * by loading, sharing and the favorite toggle. A successful toggle posts an empty fragment result
 * under RESULT_FAVORITE_CHANGED so a listener on the parent manager can refresh.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.recipe

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.ralvanix.shiguangxiaochuapp.MainActivity
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.RecipeStep
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment
import com.ralvanix.shiguangxiaochuapp.util.StoragePermissionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 菜谱详情界面
 * 展示菜谱详情、食材、步骤、营养等信息
 */
class RecipeDetailFragment : BaseFragment() {

    /**
     * Main dispatcher lets each coroutine touch views directly once withContext returns;
     * SupervisorJob keeps a failing child, such as a favorite toggle, from cancelling a detail
     * load running beside it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Set only after a successful load; shareRecipe returns early while this is null, so tapping
     * share before loading finishes does nothing.
     */
    private var recipe: Recipe? = null
    /**
     * Stays empty when the argument is missing, and initData then skips the network load entirely.
     */
    private var recipeId: String = ""
    /**
     * Set from the favorites list after loading and flipped only when an add or remove succeeds;
     * toggleFavorite reads it to choose which repository call to make.
     */
    private var isFavorited = false
    /**
     * Written only by selectTab and read only by updateTabs.
     */
    private var selectedTab = 0 // 0: 烹饪步骤, 1: 营养

    /**
     * Every lateinit view below is assigned in initViews; touching one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scrollView: NestedScrollView
    private lateinit var ivRecipeImage: ImageView
    private lateinit var tvRecipeName: TextView
    private lateinit var tagsLayout: LinearLayout
    private lateinit var tvTime: TextView
    private lateinit var tvDifficulty: TextView
    private lateinit var tvCalories: TextView
    private lateinit var tvServings: TextView
    private lateinit var nutritionOverview: View
    private lateinit var tvNutritionSummary: TextView
    private lateinit var mainIngredientsLayout: LinearLayout
    private lateinit var secondaryHeader: View
    private lateinit var secondaryIngredientsLayout: LinearLayout
    private lateinit var btnAddToShopping: View
    private lateinit var tvAddShopping: TextView
    private lateinit var tabCooking: View
    private lateinit var tabNutrition: View
    private lateinit var stepsContainer: View
    private lateinit var stepsLayout: LinearLayout
    private lateinit var nutritionContainer: View
    private lateinit var nutritionGrid: LinearLayout
    private lateinit var topNavBar: View
    private lateinit var tvNavTitle: TextView
    private lateinit var btnBack: View
    private lateinit var btnFavorite: View
    private lateinit var tvFavorite: TextView
    private lateinit var btnShare: View

    /**
     * Layout whose ids initViews looks up; each findViewById below needs a matching id in it.
     */
    override fun getLayoutId() = R.layout.fragment_recipe_detail

    /**
     * Reads the recipe id before anything else because initData relies on it, so this must run
     * before initData.
     */
    override fun initViews(view: View) {
        // 获取菜谱ID
        recipeId = arguments?.getString(ARG_RECIPE_ID) ?: ""

        // 初始化视图
        scrollView = view.findViewById(R.id.scrollView)
        ivRecipeImage = view.findViewById(R.id.ivRecipeImage)
        tvRecipeName = view.findViewById(R.id.tvRecipeName)
        tagsLayout = view.findViewById(R.id.tagsLayout)
        tvTime = view.findViewById(R.id.tvTime)
        tvDifficulty = view.findViewById(R.id.tvDifficulty)
        tvCalories = view.findViewById(R.id.tvCalories)
        tvServings = view.findViewById(R.id.tvServings)
        nutritionOverview = view.findViewById(R.id.nutritionOverview)
        tvNutritionSummary = view.findViewById(R.id.tvNutritionSummary)
        mainIngredientsLayout = view.findViewById(R.id.mainIngredientsLayout)
        secondaryHeader = view.findViewById(R.id.secondaryHeader)
        secondaryIngredientsLayout = view.findViewById(R.id.secondaryIngredientsLayout)
        btnAddToShopping = view.findViewById(R.id.btnAddToShopping)
        tvAddShopping = view.findViewById(R.id.tvAddShopping)
        tabCooking = view.findViewById(R.id.tabCooking)
        tabNutrition = view.findViewById(R.id.tabNutrition)
        stepsContainer = view.findViewById(R.id.stepsContainer)
        stepsLayout = view.findViewById(R.id.stepsLayout)
        nutritionContainer = view.findViewById(R.id.nutritionContainer)
        nutritionGrid = view.findViewById(R.id.nutritionGrid)
        topNavBar = view.findViewById(R.id.topNavBar)
        tvNavTitle = view.findViewById(R.id.tvNavTitle)
        btnBack = view.findViewById(R.id.btnBack)
        btnFavorite = view.findViewById(R.id.btnFavorite)
        tvFavorite = view.findViewById(R.id.tvFavorite)
        btnShare = view.findViewById(R.id.btnShare)

        // 设置滚动监听
        setupScrollListener()

        // 设置点击监听
        setupClickListeners()
    }

    override fun initData() {
        if (recipeId.isNotEmpty()) {
            loadRecipeDetail()
        }
    }

    /**
     * Only the vertical offset is used; the other scroll values are ignored.
     */
    private fun setupScrollListener() {
        // The listener is the scroll view's own, so it goes with the view.
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            updateNavBarAlpha(scrollY)
        }
    }

    /**
     * Maps scroll offset to nav-bar opacity in three bands. Example: scrollY 215 gives (215 - 150)
     * / 130 = 0.5, so the title is half visible and the bar alpha is 1 - 0.05 = 0.95. At or below
     * 150 the title is hidden; at or above 280 it is fully shown.
     */
    private fun updateNavBarAlpha(scrollY: Int) {
        val fadeStart = 150
        val fadeEnd = 280

        val alpha = when {
            scrollY <= fadeStart -> 0f
            scrollY >= fadeEnd -> 1f
            else -> (scrollY - fadeStart).toFloat() / (fadeEnd - fadeStart)
        }

        // The bar never drops below 0.9 alpha, while the title fades across the full 0 to 1 range.
        topNavBar.alpha = 1f - (alpha * 0.1f) // 轻微的透明度变化
        tvNavTitle.alpha = alpha
    }

    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            // Leaves the screen by popping the parent manager's back stack, so this fragment needs
            // to have been added with a back-stack entry.
            parentFragmentManager.popBackStack()
        }

        // 收藏按钮
        btnFavorite.setOnClickListener {
            toggleFavorite()
        }

        // 分享按钮
        btnShare.setOnClickListener {
            shareRecipe()
        }

        // 加入清单按钮
        btnAddToShopping.setOnClickListener {
            // Only shows a toast; no repository call is made here.
            showAddToShoppingToast()
        }

        // 标签切换
        tabCooking.setOnClickListener {
            // Index 0 shows the steps container and index 1 the nutrition container.
            selectTab(0)
        }

        tabNutrition.setOnClickListener {
            selectTab(1)
        }
    }

    private fun loadRecipeDetail() {
        coroutineScope.launch {
            try {
                // The request runs on IO; the result comes back to the main thread, where the
                // views below are updated.
                val response = withContext(Dispatchers.IO) {
                    HttpClient.apiService.getRecipeDetail(mapOf("recipe_id" to recipeId))
                }

                // The fragment may have been detached while the request was pending; without this
                // check the binding would touch a missing context.
                if (!isAdded) return@launch

                // A load counts as successful only when the code is 1 and data is present; any
                // other reply toasts the server's message.
                if (response.code == 1 && response.data != null) {
                    recipe = response.data
                    // Binding comes first and the favorite query follows, so the favorite state is
                    // checked only for a recipe that actually loaded.
                    bindRecipe(recipe!!)
                    // 加载后再检查收藏状态
                    checkFavoriteStatus()
                } else {
                    Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Network and parsing exceptions end up here; the same detached check guards the
                // toast.
                if (!isAdded) return@launch
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each container is cleared before being filled, so binding again replaces rows rather than
     * appending duplicates.
     */
    private fun bindRecipe(recipe: Recipe) {
        // 加载图片
        Glide.with(this)
            .load(recipe.image)
            .placeholder(R.drawable.bg_card)
            .into(ivRecipeImage)

        // 菜谱名称
        tvRecipeName.text = recipe.name
        tvNavTitle.text = recipe.name

        // 标签
        tagsLayout.removeAllViews()
        // At most three tags are shown; a recipe with five tags shows only the first three.
        for (tag in recipe.tags.take(3)) {
            val tagView = TextView(context).apply {
                text = "#$tag"
                setTextColor(resources.getColor(R.color.text_muted, null))
                setBackgroundResource(R.drawable.bg_tag)
                val padding = dpToPx(14)
                val paddingV = dpToPx(8)
                setPadding(padding, paddingV, padding, paddingV)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginEnd = dpToPx(10)
                }
            }
            tagsLayout.addView(tagView)
        }

        // 基本信息
        tvTime.text = "${recipe.time}"
        tvDifficulty.text = difficultyLabel(recipe.difficulty)
        tvCalories.text = "${recipe.calories}"
        tvServings.text = "${recipe.servings}"

        // 营养摘要
        recipe.nutrition?.let { nutrition ->
            nutritionOverview.visibility = View.VISIBLE
            // Reached only when nutrition is non-null; otherwise the overview keeps the visibility
            // given by the layout, since nothing here hides it.
            tvNutritionSummary.text = "${nutrition.protein}${nutrition.carbs}${nutrition.fat}"
        }

        // 食材
        renderIngredients(recipe)

        // 步骤
        renderSteps(recipe.steps)

        // 营养
        renderNutrition(recipe)
    }

    /**
     * Splits ingredients by type; an ingredient whose type is neither "main" nor "secondary"
     * appears in neither list.
     */
    private fun renderIngredients(recipe: Recipe) {
        val mainIngredients = recipe.ingredients.filter { it.type == "main" }
        val secondaryIngredients = recipe.ingredients.filter { it.type == "secondary" }

        // 主要食材
        mainIngredientsLayout.removeAllViews()
        for (ingredient in mainIngredients) {
            val item = createIngredientRow(ingredient.name, ingredient.amount)
            mainIngredientsLayout.addView(item)
        }

        // 辅助食材
        if (secondaryIngredients.isNotEmpty()) {
            secondaryHeader.visibility = View.VISIBLE
            secondaryIngredientsLayout.visibility = View.VISIBLE
            secondaryIngredientsLayout.removeAllViews()
            for (ingredient in secondaryIngredients) {
                val item = createIngredientRow(ingredient.name, ingredient.amount)
                secondaryIngredientsLayout.addView(item)
            }
        } else {
            // Hiding without clearing leaves any earlier rows in place, but they are not visible.
            secondaryHeader.visibility = View.GONE
            secondaryIngredientsLayout.visibility = View.GONE
        }
    }

    /**
     * Builds one card row with the name on the left taking the free width and the amount after it
     * at its natural width.
     */
    private fun createIngredientRow(name: String, amount: String): View {
        val ctx = context ?: return View(context)
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(8)
            }
            setBackgroundResource(R.drawable.bg_card)
            val padding = dpToPx(16)
            val paddingV = dpToPx(14)
            setPadding(padding, paddingV, padding, paddingV)
        }

        val nameText = TextView(ctx).apply {
            text = name
            // Zero width with weight 1 makes the name fill whatever space the amount leaves.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            setTextColor(resources.getColor(R.color.text_primary, null))
        }

        val amountText = TextView(ctx).apply {
            text = amount
            setTextColor(resources.getColor(R.color.text_secondary, null))
        }

        row.addView(nameText)
        row.addView(amountText)
        return row
    }

    /**
     * Steps are numbered from 1 in list order, so the first step is shown as 1 whatever data it
     * holds.
     */
    private fun renderSteps(steps: List<RecipeStep>) {
        stepsLayout.removeAllViews()
        for ((index, step) in steps.withIndex()) {
            val stepView = createStepView(index + 1, step)
            stepsLayout.addView(stepView)
        }
    }

    /**
     * Builds one step card: a header with the number and an optional duration, an optional image,
     * then the description.
     */
    private fun createStepView(stepNum: Int, step: RecipeStep): View {
        val ctx = context ?: return View(context)
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(12)
            }
            setBackgroundResource(R.drawable.bg_step_item)
            val padding = dpToPx(16)
            setPadding(padding, padding, padding, padding)
        }

        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(10)
            }
        }

        val numText = TextView(ctx).apply {
            text = "$stepNum"
            setTextColor(resources.getColor(R.color.text_primary, null))
        }

        header.addView(numText)

        // The duration label is added only when the step has one, so the header may contain just
        // the number.
        step.duration?.let { duration ->
            val durationText = TextView(ctx).apply {
                text = "$duration"
                setTextColor(resources.getColor(R.color.text_muted, null))
            }
            header.addView(durationText)
        }

        container.addView(header)

        // An image is added only when the string is both non-null and non-empty; otherwise the
        // card goes straight from header to text.
        step.image?.let { image ->
            if (image.isNotEmpty()) {
                val imageView = ImageView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(180)
                    ).apply {
                        bottomMargin = dpToPx(12)
                    }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                // Glide.with(this) ties the load to the fragment's lifecycle.
                Glide.with(this).load(image).into(imageView)
                container.addView(imageView)
            }
        }

        val description = TextView(ctx).apply {
            text = step.description
            setTextColor(resources.getColor(R.color.text_secondary, null))
            // Line spacing multiplier of 1.5 with no extra offset.
            setLineSpacing(0f, 1.5f)
        }

        container.addView(description)
        return container
    }

    /**
     * The grid is cleared before the null check, so a recipe without nutrition leaves it empty.
     */
    private fun renderNutrition(recipe: Recipe) {
        nutritionGrid.removeAllViews()
        val nutrition = recipe.nutrition ?: return

        // Each entry is label, value and a pair of text color and background color; missing
        // vitamin C, calcium or iron are shown as 0.
        val items = listOf(
            Triple("", "${nutrition.protein}", Pair("", "")),
            Triple("", "${nutrition.carbs}", Pair("", "#fffbeb")),
            Triple("", "${nutrition.fat}", Pair("", "")),
            Triple("", "${nutrition.fiber}", Pair("", "")),
            Triple("", "${nutrition.sodium}", Pair("", "")),
            Triple("", "${nutrition.vitaminC ?: 0}", Pair("", "")),
            Triple("", "${nutrition.calcium ?: 0}", Pair("", "")),
            Triple("", "${nutrition.iron ?: 0}", Pair("", ""))
        )

        // Lays cells out two per row; the eight entries give rows at i = 0, 2, 4 and 6, four rows
        // in all.
        for (i in items.indices step 2) {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Only rows after the first get a top gap.
                    topMargin = if (i > 0) dpToPx(12) else 0
                }
            }

            addNutritionCell(row, items[i].first, items[i].second, items[i].third.first, items[i].third.second)

            // Guards an odd item count, in which case the last row holds one cell.
            if (i + 1 < items.size) {
                addNutritionCell(row, items[i + 1].first, items[i + 1].second, items[i + 1].third.first, items[i + 1].third.second)
            }

            nutritionGrid.addView(row)
        }
    }

    /**
     * Builds a cell and appends it to the given row.
     */
    private fun addNutritionCell(
        parent: LinearLayout,
        label: String,
        value: String,
        color: String,
        bgColor: String
    ) {
        val cell = createNutritionCell(label, value, color, bgColor)
        parent.addView(cell)
    }

    /**
     * Weight 1 with zero width splits a row equally between its cells; 6dp on each side gives a
     * 12dp gap between neighbours.
     */
    private fun createNutritionCell(label: String, value: String, color: String, bgColor: String): View {
        val ctx = context ?: return View(context)
        val cell = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dpToPx(6)
                marginEnd = dpToPx(6)
            }
            val padding = dpToPx(20)
            setPadding(0, padding, 0, padding)
            // This flat color is replaced below by a rounded drawable of the same color.
            setBackgroundColor(Color.parseColor(bgColor))
        }

        val valueText = TextView(ctx).apply {
            text = value
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor(color))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val labelText = TextView(ctx).apply {
            text = label
            textSize = 13f
            setTextColor(Color.parseColor(""))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(6)
                gravity = Gravity.CENTER_HORIZONTAL
            }
            gravity = Gravity.CENTER_HORIZONTAL
        }

        cell.addView(valueText)
        cell.addView(labelText)

        // A 16dp corner radius; assigning it replaces the flat background set earlier.
        val background = GradientDrawable().apply {
            setColor(Color.parseColor(bgColor))
            cornerRadius = dpToPx(16).toFloat()
        }
        cell.background = background

        return cell
    }

    /**
     * Any non-zero index selects the nutrition tab.
     */
    private fun selectTab(index: Int) {
        selectedTab = index
        updateTabs()
    }

    /**
     * Called only from selectTab, so until a tab is tapped the visibility of both containers comes
     * from the layout.
     */
    private fun updateTabs() {
        if (selectedTab == 0) {
            tabCooking.setBackgroundResource(R.drawable.bg_tab_selected)
            // Resource 0 removes the background from the tab that is not selected.
            tabNutrition.setBackgroundResource(0)
            stepsContainer.visibility = View.VISIBLE
            nutritionContainer.visibility = View.GONE
        } else {
            tabCooking.setBackgroundResource(0)
            tabNutrition.setBackgroundResource(R.drawable.bg_tab_selected)
            stepsContainer.visibility = View.GONE
            nutritionContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Chooses remove or add from the current flag; the flag flips only when the call succeeds, and
     * a successful change is signalled to the parent manager with an empty bundle.
     */
    private fun toggleFavorite() {
        coroutineScope.launch {
            val result = if (isFavorited) {
                RepositoryProvider.recipeRepository.removeFavorite(recipeId)
            } else {
                RepositoryProvider.recipeRepository.addFavorite(recipeId)
            }

            result.onSuccess {
                // onSuccess is inline, so this return leaves the whole coroutine when the fragment
                // has been detached.
                if (!isAdded) return@launch
                isFavorited = !isFavorited
                updateFavoriteButton()
                Toast.makeText(
                    context,
                    if (isFavorited) "" else "取消收藏成功",
                    Toast.LENGTH_SHORT
                ).show()

                // 通知收藏状态变化
                parentFragmentManager.setFragmentResult(RESULT_FAVORITE_CHANGED, Bundle())
            }.onFailure {
                if (!isAdded) return@launch
                Toast.makeText(context, "操作失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The favorited state uses the error color; otherwise the primary text color is used.
     */
    private fun updateFavoriteButton() {
        val color = if (isFavorited) R.color.error else R.color.text_primary
        tvFavorite.text = if (isFavorited) "" else ""
        tvFavorite.setTextColor(resources.getColor(color, null))
    }

    /**
     * Shares only once a recipe has loaded and only when hosted by MainActivity. When storage
     * permission is missing it is requested, but both callbacks share, so sharing goes ahead once
     * the request completes.
     */
    private fun shareRecipe() {
        val recipe = recipe ?: return

        val activity = requireActivity()
        if (activity !is MainActivity) {
            return
        }

        if (StoragePermissionHelper.hasStoragePermission(activity)) {
            performShare(recipe)
        } else {
            StoragePermissionHelper.requestStoragePermission(
                activity,
                onGranted = {
                    performShare(recipe)
                },
                onDenied = {
                    // 权限被拒绝，仍然尝试分享
                    performShare(recipe)
                }
            )
        }
    }

    /**
     * Sends a plain-text ACTION_SEND with the recipe name as subject, the built text as body and
     * ingredient names joined in list order, through a chooser.
     */
    private fun performShare(recipe: Recipe) {
        val shareText = buildString {
            append(recipe.name)
            append("${difficultyLabel(recipe.difficulty)} | ${recipe.time}${recipe.calories}")
            append("${recipe.ingredients.joinToString("") { it.name }}\n\n")
            append("")
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, recipe.name)
            putExtra(Intent.EXTRA_TEXT, shareText)
        }

        startActivity(Intent.createChooser(intent, ""))
    }

    private fun showAddToShoppingToast() {
        Toast.makeText(context, "正在加入购物清单...", Toast.LENGTH_SHORT).show()
    }

    /**
     * Only 1 and 2 have their own branches; every other value, including 0 and negatives, takes
     * the else branch.
     */
    private fun difficultyLabel(difficulty: Int): String {
        return when (difficulty) {
            1 -> ""
            2 -> ""
            else -> ""
        }
    }

    /**
     * Fetches the whole favorites list and scans it for this id; on failure the flag and button
     * stay as they were.
     */
    private fun checkFavoriteStatus() {
        // 查询收藏状态
        coroutineScope.launch {
            try {
                val result = RepositoryProvider.recipeRepository.getFavorites()
                result.onSuccess { favorites ->
                    if (!isAdded) return@launch
                    // Example: favorites with ids a and b and recipeId b gives true; an empty list
                    // gives false.
                    isFavorited = favorites.any { it.id == recipeId }
                    updateFavoriteButton()
                }
                result.onFailure {
                    // 忽略错误，保持当前状态
                }
            } catch (e: Exception) {
                // 忽略异常，保持当前状态
            }
        }
    }

    /**
     * Truncates toward zero: 14dp at density 2.75 gives 38.5, which becomes 38.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any pending load, toggle or favorite query so their UI code does not run against
        // destroyed views.
        coroutineScope.cancel()
    }

    companion object {
        /**
         * Bundle key that newInstance writes and initViews reads.
         */
        private const val ARG_RECIPE_ID = "recipe_id"
        /**
         * Result key posted on the parent fragment manager after a successful favorite change.
         */
        const val RESULT_FAVORITE_CHANGED = "favorite_changed"

        /**
         * Puts the id into the arguments; creating the fragment without them leaves recipeId empty
         * and nothing loads.
         */
        fun newInstance(recipeId: String): RecipeDetailFragment {
            return RecipeDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_RECIPE_ID, recipeId)
                }
            }
        }
    }
}
