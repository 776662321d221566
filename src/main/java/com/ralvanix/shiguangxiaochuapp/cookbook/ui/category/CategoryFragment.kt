/*
 * Shows recipe categories as a row of group tabs above a two-column grid of cards for the selected
 * group. initData starts a coroutine on the main dispatcher. It shows the loading state, fetches
 * the grouped categories from the repository, and then either renders the tabs and grid or shows
 * the empty state. The fetched groups, the selected group id and the selected tab index are shared
 * state: a tab click updates them and redraws the grid, and getSelectedGroup reads them. Tapping a
 * card passes its category id and name to the parent MainContentFragment.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.category

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.CategoryGroup
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.CookbookCategory
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.MainContentFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * 分类目录页面
 * 包含搜索框区域、分组Tab导航栏、动态分类图片卡片网格
 */
class CategoryFragment : BaseFragment() {

    // Views
    private lateinit var layoutSearch: LinearLayout
    private lateinit var layoutTabs: LinearLayout
    private lateinit var layoutCategoryGrid: LinearLayout
    private lateinit var layoutLoading: LinearLayout
    private lateinit var layoutEmpty: LinearLayout

    /**
     * This index is matched against child positions in layoutTabs for styling, while
     * selectedGroupId picks the grid's group. The load and every tab click set the two values
     * together.
     */
    private var selectedTabIndex = 0
    /**
     * With SupervisorJob, a failed child job does not cancel the scope. Dispatchers.Main lets the
     * coroutine touch views directly.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 数据
    private var groups: List<CategoryGroup> = emptyList()
    /**
     * This stays empty until a load succeeds. If no group id matches it, getSelectedGroup falls
     * back to the first group.
     */
    private var selectedGroupId: String = ""

    override fun getLayoutId(): Int = R.layout.fragment_category
    override fun initViews(view: View) {
        bindViews(view)
        bindSearchClick()
    }

    override fun initData() {
        loadCategories()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This stops in-flight loading so it cannot touch destroyed views. Only the children are
        // cancelled, so the scope still launches the load of a recreated view.
        coroutineScope.coroutineContext.cancelChildren()
    }

    /**
     * 绑定视图组件
     * @param view 根视图
     */
    private fun bindViews(view: View) {
        layoutSearch = view.findViewById(R.id.layoutSearch)
        layoutTabs = view.findViewById(R.id.layoutTabs)
        layoutCategoryGrid = view.findViewById(R.id.layoutCategoryGrid)
        layoutLoading = view.findViewById(R.id.layoutLoading)
        layoutEmpty = view.findViewById(R.id.layoutEmpty)
    }

    /**
     * 加载分类数据
     * 从后端 API 获取分类分组数据
     */
    private fun loadCategories() {
        coroutineScope.launch {
            // The loading state is shown before the suspending fetch, so it stays visible while
            // the request is in flight.
            showLoadingState()

            try {
                // This call returns a Result, handled below; the surrounding catch also routes any
                // exception thrown by the call itself to the empty state.
                val result = RepositoryProvider.getCategoryRepository().getCategoriesGrouped()

                result.onSuccess { data ->
                    groups = data

                    if (groups.isNotEmpty()) {
                        // Every successful non-empty load resets the selection to the first group
                        // and tab 0, so a recreated view starts on the first tab.
                        selectedGroupId = groups[0].id
                        selectedTabIndex = 0

                        // Only the loading and empty overlays are hidden here; the tabs and grid
                        // are then rebuilt from the new groups.
                        hideAllStates()
                        renderTabs()
                        renderCategoryGrid()
                    } else {
                        // An empty list, a failed Result and a thrown exception all end here. The
                        // tabs and grid keep whatever they last showed.
                        showEmptyState()
                    }
                }.onFailure {
                    showEmptyState()
                }
            } catch (e: Exception) {
                showEmptyState()
            }
        }
    }

    /**
     * 绑定搜索框点击事件
     */
    private fun bindSearchClick() {
        layoutSearch.setOnClickListener {
            showToast("搜索")
        }
    }

    /**
     * 显示加载状态
     */
    private fun showLoadingState() {
        layoutLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
    }

    /**
     * 隐藏所有状态
     */
    private fun hideAllStates() {
        layoutLoading.visibility = View.GONE
        layoutEmpty.visibility = View.GONE
    }

    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        layoutLoading.visibility = View.GONE
        layoutEmpty.visibility = View.VISIBLE
    }

    /**
     * 渲染分组Tab导航栏
     */
    private fun renderTabs() {
        // Old tabs are cleared first so that re-rendering does not duplicate them.
        layoutTabs.removeAllViews()

        groups.forEachIndexed { index, group ->
            val tabView = createGroupTab(group, index)
            layoutTabs.addView(tabView)
        }

        // Styling runs after all tabs are added, because it walks the children by index.
        updateTabStyles()
    }

    /**
     * 创建分组Tab视图
     * @param group 分类分组数据
     * @param index Tab索引
     * @return Tab视图
     */
    private fun createGroupTab(group: CategoryGroup, index: Int): TextView {
        return TextView(context).apply {
            text = group.name
            tag = group.id
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            setPadding(dpToPx(18), dpToPx(10), dpToPx(18), dpToPx(10))
            setBackgroundResource(R.drawable.bg_tab_unselected)
            textSize = 14f

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dpToPx(6)
            }
            layoutParams = params

            // The click captures this tab's group id and index at creation time, restyles every
            // tab and redraws the grid for that group.
            setOnClickListener {
                selectedGroupId = group.id
                selectedTabIndex = index
                updateTabStyles()
                renderCategoryGrid()
            }
        }
    }

    /**
     * 更新所有Tab的样式（选中/未选中）
     */
    private fun updateTabStyles() {
        val childCount = layoutTabs.childCount
        for (i in 0 until childCount) {
            // Any child that is not a TextView is skipped, so its index is never styled.
            val tabView = layoutTabs.getChildAt(i) as? TextView ?: continue
            val isSelected = i == selectedTabIndex

            tabView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            tabView.setBackgroundResource(
                if (isSelected) R.drawable.bg_tab_selected else R.drawable.bg_tab_unselected
            )
            tabView.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
            // The selected tab is drawn 17sp and bold; the others are 14sp and normal.
            tabView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, if (isSelected) 17f else 14f)
        }
    }

    /**
     * 渲染分类图片卡片网格
     * 显示当前选中分组的所有子分类，每行2个卡片
     */
    private fun renderCategoryGrid() {
        layoutCategoryGrid.removeAllViews()

        val currentGroup = getSelectedGroup()
        // A missing group is treated like a group with no children and leads to the text message
        // below.
        val categories = currentGroup?.children ?: emptyList()

        if (categories.isEmpty()) {
            val emptyText = TextView(context).apply {
                text = "该分组下暂无子分类"
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_muted))
                textSize = 14f
                setPadding(0, dpToPx(20), 0, 0)
            }
            layoutCategoryGrid.addView(emptyText)
            return
        }

        // 所有行放入一个纵向容器
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // 按每行2个分块显示
        val rows = categories.chunked(2)

        // chunked(2) splits five categories into rows of 2, 2 and 1.
        rows.forEach { rowCategories ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            rowCategories.forEach { category ->
                val card = createCategoryCard(category)
                row.addView(card)
            }

            // With a lone card in the last row, a weight-1 spacer fills the second half, so the
            // card keeps half the width instead of stretching across the row.
            if (rowCategories.size == 1) {
                val spacer = View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 0).apply {
                        weight = 1f
                    }
                }
                row.addView(spacer)
            }

            container.addView(row)
        }

        layoutCategoryGrid.addView(container)
    }

    /**
     * 创建分类图片卡片
     * @param category 分类数据
     * @return 卡片视图
     */
    @Suppress("DEPRECATION")
    private fun createCategoryCard(category: CookbookCategory): View {
        // Inflating against layoutCategoryGrid without attaching gives the card
        // LinearLayout.LayoutParams, which the cast below relies on.
        val view = LayoutInflater.from(context).inflate(
            R.layout.item_category_card,
            layoutCategoryGrid,
            false
        )

        val imageView = view.findViewById<android.widget.ImageView>(R.id.ivCategoryImage)
        val defaultIcon = view.findViewById<android.widget.TextView>(R.id.tvDefaultIcon)
        val nameTextView = view.findViewById<TextView>(R.id.tvCategoryName)

        nameTextView.text = category.name

        // 根据 image_url 切换显示
        if (category.image_url.isNullOrEmpty()) {
            // A null or empty image_url shows the default icon and hides the image view; otherwise
            // Glide loads the URL, showing bg_card until the image arrives.
            defaultIcon.visibility = View.VISIBLE
            imageView.visibility = View.GONE
        } else {
            defaultIcon.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            // 使用 Glide 加载自定义图片
            Glide.with(this)
                .load(category.image_url)
                .placeholder(R.drawable.bg_card)
                .into(imageView)
        }

        view.setOnClickListener {
            openCategory(category.id, category.name)
        }

        val params = view.layoutParams as LinearLayout.LayoutParams
        // Zero width with weight 1 splits each row evenly between its cards, or between a card and
        // the spacer.
        params.width = 0
        params.weight = 1f
        params.marginEnd = dpToPx(8)
        view.layoutParams = params

        return view
    }

    /**
     * 获取当前选中的分组
     * @return 当前分组，找不到时返回第一个分组，分组列表为空时返回null
     */
    private fun getSelectedGroup(): CategoryGroup? {
        if (groups.isEmpty()) return null
        // If the stored id matches no group, the first group is returned instead of null.
        return groups.find { it.id == selectedGroupId } ?: groups.firstOrNull()
    }

    /**
     * 打开分类
     * 交给父级 MainContentFragment 处理
     * @param categoryId 分类ID
     * @param categoryName 分类名称
     */
    private fun openCategory(categoryId: String, categoryName: String) {
        // When the parent is not a MainContentFragment, tapping a card does nothing.
        val mainFragment = parentFragment as? MainContentFragment
        mainFragment?.showRecipeList(categoryId, categoryName)
    }

    /**
     * dp转px
     * @param dp dp值
     * @return px值
     */
    private fun dpToPx(dp: Int): Int {
        // The result is truncated: with a density of 2.75, dpToPx(18) gives 49.5, which becomes
        // 49.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
