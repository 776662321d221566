/*
 * Shows the user's ingredients as a hand-built list of cards, with summary counts, category tags
 * and a search mode. initData starts a repository load on a main-thread scope; a failed result or
 * a thrown exception falls back to four in-memory sample items. State lives in allIngredients
 * (everything loaded) and visibleIngredients (what the cards show). Search, add and delete each
 * rewrite those lists, then call updateCounts and renderIngredientList to rebuild the views.
 * Search, add and delete-confirm dialogs report back through listeners that are set before show; a
 * category tag click changes the highlight and title and re-renders visibleIngredients.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.ingredients

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralvanix.shiguangxiaochuapp.MainActivity
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.UserIngredient
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class IngredientsFragment : BaseFragment() {

    /**
     * SupervisorJob keeps one failed launch (load or delete) from cancelling the others. Its
     * children are cancelled in onDestroyView so no coroutine touches views after they are
     * released; a recreated view launches on the same scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Views
    private lateinit var layoutSearch: LinearLayout
    private lateinit var layoutCategoryTags: LinearLayout
    private lateinit var layoutIngredientsList: LinearLayout
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var layoutLoading: LinearLayout
    private lateinit var tvTotalCount: TextView
    private lateinit var tvExpiringCount: TextView
    private lateinit var tvFreshCount: TextView
    private lateinit var tvCategoryTitle: TextView
    private lateinit var tvItemCount: TextView
    private lateinit var btnAddIngredient: LinearLayout

    /**
     * Pairs of display label and category key. The first key equals the initial selectedCategory,
     * so that tag starts highlighted.
     */
    private val categories = listOf(
        "全部" to "",
        "新鲜蔬菜" to "vegetable",
        "肉蛋禽类" to "meat",
        "水果果品" to "fruit",
        "乳品奶制" to "dairy",
        "其他食材" to "other"
    )

    /**
     * Always holds the second element of one categories pair, because it is set only from a tag
     * click. It drives the tag highlight and the title.
     */
    private var selectedCategory: String = ""
    /**
     * The full list from the last load, with dialog adds prepended and deletes removed. Search
     * always filters from this list, so successive keywords never narrow each other.
     */
    private var allIngredients: List<UserIngredient> = emptyList()
    /**
     * What renderIngredientList draws by default. It equals allIngredients outside search and
     * holds the name-matched subset during search.
     */
    private var visibleIngredients: List<UserIngredient> = emptyList()
    /**
     * Chooses which list updateCounts counts, and makes renderCategoryTags hide the tags.
     */
    private var isSearching: Boolean = false
    private var currentSearchKeyword: String = ""

    override fun getLayoutId(): Int = R.layout.fragment_ingredients

    /**
     * Binds every lateinit view; any render or count method that runs before this throws
     * UninitializedPropertyAccessException.
     */
    override fun initViews(view: View) {
        // 使用findViewById初始化
        layoutSearch = view.findViewById(R.id.layoutSearch)
        layoutCategoryTags = view.findViewById(R.id.layoutCategoryTags)
        layoutIngredientsList = view.findViewById(R.id.layoutIngredientsList)
        layoutEmpty = view.findViewById(R.id.layoutEmpty)
        layoutLoading = view.findViewById(R.id.layoutLoading)
        tvTotalCount = view.findViewById(R.id.tvTotalCount)
        tvExpiringCount = view.findViewById(R.id.tvExpiringCount)
        tvFreshCount = view.findViewById(R.id.tvFreshCount)
        tvCategoryTitle = view.findViewById(R.id.tvCategoryTitle)
        tvItemCount = view.findViewById(R.id.tvItemCount)
        btnAddIngredient = view.findViewById(R.id.btnAddIngredient)

        layoutSearch.setOnClickListener {
            showSearchDialog()
        }

        btnAddIngredient.setOnClickListener {
            showAddIngredientDialog()
        }
    }

    override fun initData() {
        // The launch on Dispatchers.Main is dispatched rather than run inline, so the tags below
        // render first and the cards follow once the repository returns.
        loadIngredients()
        renderCategoryTags()
    }

    private fun loadIngredients() {
        scope.launch {
            showLoading()
            try {
                // A failure Result and a thrown exception both end in the sample data; only the
                // toast text tells them apart.
                val result = RepositoryProvider.getIngredientsRepository().getIngredients()

                result.fold(
                    onSuccess = { ingredients ->
                        allIngredients = ingredients
                        visibleIngredients = ingredients
                        updateCounts()
                        renderIngredientList()
                    },
                    onFailure = { error ->
                        // 失败时使用 mock data
                        loadMockData()
                        showToast("加载失败，使用本地数据")
                    }
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelChildren in onDestroyView actually stops the coroutine,
                // instead of the generic catch treating cancellation as a network error and
                // loading sample data.
                throw e
            } catch (e: Exception) {
                loadMockData()
                showToast("网络错误，使用本地数据")
            } finally {
                // Runs on success, failure and cancellation alike, so the loading layout never
                // stays up.
                hideLoading()
            }
        }
    }

    /**
     * Builds four sample items whose timestamps are offset from now by whole days, where 86400000
     * ms is 24 h; for example, 5 * 86400000 = 432,000,000 ms.
     */
    private fun loadMockData() {
        allIngredients = listOf(
            UserIngredient("1", "西红柿", "3个",
                System.currentTimeMillis() + 5 * 86400000,
                System.currentTimeMillis() - 2 * 86400000,
                "fresh", 5),
            UserIngredient("2", "鸡蛋", "10个",
                System.currentTimeMillis() + 7 * 86400000,
                System.currentTimeMillis() - 3 * 86400000,
                "fresh", 7),
            UserIngredient("3", "鸡胸肉", "500g",
                System.currentTimeMillis() + 2 * 86400000,
                System.currentTimeMillis() - 86400000,
                "expiring", 2),
            UserIngredient("4", "生菜", "1颗",
                System.currentTimeMillis() + 1 * 86400000,
                System.currentTimeMillis() - 2 * 86400000,
                "moderate", 1)
        )
        visibleIngredients = allIngredients
        updateCounts()
        renderIngredientList()
    }

    private fun updateCounts() {
        // Example: for freshness values fresh, fresh, expiring, moderate, the counts are total 4,
        // expiring 2 and fresh 2. A null or any other freshness is counted only in the total.
        val displayedList = if (isSearching) visibleIngredients else allIngredients

        tvTotalCount.text = displayedList.size.toString()

        val expiringCount = displayedList.count {
            it.freshness == "expiring" || it.freshness == "moderate"
        }
        tvExpiringCount.text = expiringCount.toString()

        val freshCount = displayedList.count { it.freshness == "fresh" }
        tvFreshCount.text = freshCount.toString()
    }

    /**
     * Matching is a case-insensitive substring test on name. Example: "鸡" matches both 鸡蛋 and 鸡胸肉
     * in the sample data, so the toast reports 2 matches. An empty keyword leaves search mode and
     * restores the full list.
     */
    private fun applySearch(keyword: String) {
        currentSearchKeyword = keyword
        if (keyword.isEmpty()) {
            isSearching = false
            visibleIngredients = allIngredients
            showToast("显示全部食材")
        } else {
            isSearching = true
            visibleIngredients = allIngredients.filter {
                it.name.contains(keyword, ignoreCase = true)
            }
            if (visibleIngredients.isEmpty()) {
                showToast("未找到匹配的食材")
            } else {
                showToast("找到 ${visibleIngredients.size} 个匹配的食材")
            }
        }
        updateCounts()
        // While searching, the tags give way to the "搜索结果" title.
        updateCategoryTitle()
        // This call has to come after updateCategoryTitle; in the other order, the category label
        // would overwrite the search title.
        renderCategoryTags()
    }

    /**
     * The listener is attached before show so that a confirmed add reaches this fragment. The new
     * item is prepended to both lists, so its card comes first.
     */
    private fun showAddIngredientDialog() {
        val dialog = AddIngredientDialog.newInstance()
        dialog.setIngredientAddedListener { newIngredient ->
            allIngredients = listOf(newIngredient) + allIngredients
            visibleIngredients = listOf(newIngredient) + visibleIngredients
            updateCounts()
            renderIngredientList()
            showToast("添加成功")
        }
        dialog.show(childFragmentManager, "add_ingredient")
    }

    private fun showSearchDialog() {
        val dialog = SearchIngredientDialog.newInstance()
        // Every keyword the dialog reports goes straight to applySearch, including an empty one,
        // which clears the search.
        dialog.setOnSearchListener { keyword ->
        applySearch(keyword)
    }
        dialog.show(childFragmentManager, "search_ingredient")
    }

    private fun showLoading() {
        layoutLoading.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        layoutLoading.visibility = View.GONE
    }

    /**
     * The tag row is cleared and rebuilt on every call. A tag click calls this method again so the
     * highlight moves to the new selection.
     */
    private fun renderCategoryTags() {
        layoutCategoryTags.removeAllViews()

        // 搜索状态下隐藏分类标签
        if (isSearching) {
            layoutCategoryTags.visibility = View.GONE
            tvCategoryTitle.text = "搜索结果"
            return
        }

        layoutCategoryTags.visibility = View.VISIBLE
        categories.forEach { (name, category) ->
            val tag = createCategoryTag(name, category == selectedCategory) {
                selectedCategory = category
                renderCategoryTags()
                updateCategoryTitle()
            }
            layoutCategoryTags.addView(tag)

            // An 8dp spacer goes between tags but not after the last one. The check compares
            // labels, which works because each label is unique.
            if (name != categories.last().first) {
                val space = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(8), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                layoutCategoryTags.addView(space)
            }
        }
    }

    private fun createCategoryTag(
        label: String,
        isActive: Boolean,
        onClick: () -> Unit
    ): TextView {
        // Tags are plain TextViews. The selected tag gets the bg_tag_selected background and the
        // accent text color; the others get bg_card and text_secondary.
        return TextView(context).apply {
            this.text = label
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
            if (isActive) {
                setBackgroundResource(R.drawable.bg_tag_selected)
            } else {
                setBackgroundResource(R.drawable.bg_card)
            }
            setTextColor(ContextCompat.getColor(requireContext(), if (isActive) R.color.accent else R.color.text_secondary))
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener { onClick() }
        }
    }

    /**
     * Redraws visibleIngredients unchanged, then sets the title from the selected pair. The "全部食材"
     * fallback is used only when no pair matches, which cannot happen while selectedCategory comes
     * from categories.
     */
    private fun updateCategoryTitle() {
        renderIngredientList(visibleIngredients)

        val category = categories.find { it.second == selectedCategory }
        tvCategoryTitle.text = category?.first ?: "全部食材"
    }

    /**
     * Defaults to visibleIngredients, and every card is rebuilt on each call. An empty list shows
     * layoutEmpty, hides the list and sets the count to "0个".
     */
    private fun renderIngredientList(filteredList: List<UserIngredient> = visibleIngredients) {
        layoutIngredientsList.removeAllViews()

        if (filteredList.isEmpty()) {
            layoutEmpty.visibility = View.VISIBLE
            layoutIngredientsList.visibility = View.GONE
            tvItemCount.text = "0个"
            return
        }

        layoutEmpty.visibility = View.GONE
        layoutIngredientsList.visibility = View.VISIBLE
        tvItemCount.text = "${filteredList.size}个"

        filteredList.forEach { item ->
            val itemView = createIngredientCard(item)
            layoutIngredientsList.addView(itemView)
        }
    }

    private fun createIngredientCard(item: UserIngredient): View {
        val inflater = LayoutInflater.from(context)
        // Passing the parent with attachToRoot false gives the card LinearLayout params from its
        // XML; the card is then added explicitly in renderIngredientList.
        val view = inflater.inflate(R.layout.item_ingredient, layoutIngredientsList, false)

        // 使用findViewById获取view
        val tvIcon: TextView = view.findViewById(R.id.tvIcon)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvQuantity: TextView = view.findViewById(R.id.tvQuantity)
        val tvExpiry: TextView = view.findViewById(R.id.tvExpiry)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        val btnDelete: ImageView = view.findViewById(R.id.btnDelete)

        tvIcon.text = getIngredientEmoji(item.name)
        tvName.text = item.name
        tvQuantity.text = "×${item.amount}"
        // A null expiryDays shows "无保质期" instead of a day count.
        tvExpiry.text = if (item.expiryDays != null) {
            "剩余 ${item.expiryDays} 天"
        } else {
            "无保质期"
        }

        // The Triple gives a label, a color resource and a progress value; the same color tints
        // both the status text and the bar.
        val (statusLabel, statusColor, progress) = getFreshnessInfo(item.freshness)
        tvStatus.text = statusLabel
        tvStatus.setTextColor(ContextCompat.getColor(requireContext(), statusColor))
        progressBar.progress = progress
        setProgressBarColor(progressBar, statusColor)

        btnDelete.setOnClickListener {
            onDeleteClick(item, it)
        }

        view.setOnClickListener {
            onCardClick(item, it)
        }

        return view
    }

    /**
     * "moderate" and "expiring" share a label but differ in color and progress (40 vs 20). A null
     * or unrecognised value maps to "未知" with 50.
     */
    private fun getFreshnessInfo(freshness: String?): Triple<String, Int, Int> {
        return when (freshness) {
            "fresh" -> Triple("新鲜", R.color.success, 80)
            "moderate" -> Triple("即将过期", R.color.warning, 40)
            "expiring" -> Triple("即将过期", R.color.error, 20)
            else -> Triple("未知", R.color.text_muted, 50)
        }
    }

    /**
     * The first matching branch wins, so order matters. "鸡蛋" is tested before "鸡" so eggs get 🥚,
     * and "鸡胸肉" hits "鸡" → 🍗 before it reaches "肉". Names that match nothing get 🥕.
     */
    private fun getIngredientEmoji(name: String): String {
        return when {
            name.contains("西红柿", true) || name.contains("番茄", true) -> "🍅"
            name.contains("鸡蛋", true) -> "🥚"
            name.contains("鸡", true) -> "🍗"
            name.contains("肉", true) -> "🥩"
            name.contains("鱼", true) -> "🐟"
            name.contains("菜", true) || name.contains("生菜", true) -> "🥬"
            name.contains("水果", true) || name.contains("苹果", true) -> "🍎"
            name.contains("奶", true) || name.contains("牛奶", true) -> "🥛"
            name.contains("米", true) -> "🍚"
            name.contains("面", true) -> "🍜"
            else -> "🥕"
        }
    }

    private fun onDeleteClick(item: UserIngredient, view: View) {
        showDeleteConfirmDialog(item)
    }

    private fun showDeleteConfirmDialog(item: UserIngredient) {
        // The item name is passed to the dialog, and deletion runs only from its confirm listener.
        val dialog = ConfirmDeleteDialog.newInstance(item.name)
        dialog.setOnConfirmListener {
            deleteIngredient(item)
        }
        dialog.show(childFragmentManager, "confirm_delete")
    }

    /**
     * On server success, a failure Result or a thrown exception alike, every entry with the item's
     * id is removed from both lists and the cards are redrawn; only the toast differs.
     */
    private fun deleteIngredient(item: UserIngredient) {
        scope.launch {
            try {
                // 优先调用服务器删除，失败后本地移除
                val result = RepositoryProvider.getIngredientsRepository().deleteIngredient(item.id)

                result.fold(
                    onSuccess = {
                        allIngredients = allIngredients.filter { it.id != item.id }
                        visibleIngredients = visibleIngredients.filter { it.id != item.id }
                        updateCounts()
                        renderIngredientList()
                        showToast("已删除")
                    },
                    onFailure = {
                        // 离线降级：本地移除
                        allIngredients = allIngredients.filter { it.id != item.id }
                        visibleIngredients = visibleIngredients.filter { it.id != item.id }
                        updateCounts()
                        renderIngredientList()
                        showToast("删除成功（离线）")
                    }
                )
            } catch (e: CancellationException) {
                // Rethrown so that a view teardown cancels the delete instead of reporting an
                // offline success.
                throw e
            } catch (e: Exception) {
                // 异常降级
                allIngredients = allIngredients.filter { it.id != item.id }
                visibleIngredients = visibleIngredients.filter { it.id != item.id }
                updateCounts()
                renderIngredientList()
                showToast("删除成功（离线）")
            }
        }
    }

    /**
     * The toast is shown only if MainActivity's checkLoginAndProceed invokes the callback. The
     * Boolean that requireLogin returns is ignored here.
     */
    private fun onCardClick(item: UserIngredient, view: View) {
        requireLogin {
            showToast("查看食材：${item.name}")
        }
    }

    private fun setProgressBarColor(progressBar: ProgressBar, colorRes: Int) {
        // The tint is applied to the bar's progressDrawable, so each card's bar is colored by its
        // own freshness status.
        progressBar.progressDrawable.setTint(ContextCompat.getColor(requireContext(), colorRes))
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated toward zero. Example: 8dp at density 2.75 is 22.0, so 22px; at
        // 1.5 it is 12px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // cancelChildren stops running loads and deletes but keeps the scope's job alive, so a
        // recreated view can launch on it again.
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Returns false without running onLoggedIn when the host activity is not a MainActivity.
     * Otherwise it returns whatever checkLoginAndProceed returns.
     */
    private fun requireLogin(onLoggedIn: () -> Unit): Boolean {
        val activity = activity as? MainActivity
        return activity?.checkLoginAndProceed(onLoggedIn) ?: false
    }
}
