/*
 * Shows a week of meals as a grid: a row of day chips above breakfast, lunch and dinner rows, with
 * all four lists scrolled together. All plan data lives in MealPlannerViewModel. The fragment
 * observes its LiveData and pushes the results into the adapters, while taps and buttons call back
 * into the ViewModel. Tapping a filled cell removes its meal. Tapping an empty cell opens the
 * recipe overlay, and picking a recipe adds it. Views and adapters must exist before observation
 * starts, because LiveData delivers its current value to a new observer at once.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.R

/**
 * 周食谱规划 Fragment：
 * - 顶部横向天选择器 + 周导航
 * - 三横排餐布局（早餐/午餐/晚餐），水平滚动并同步
 * - 点击空格子 → 菜品选择面板，点击已规划的格子 → 移除
 */
class MealPlannerFragment : Fragment() {

    /**
     * The viewModels() delegate scopes the ViewModel to this fragment, so plan state outlives view
     * recreation while the views below do not.
     */
    private val viewModel: MealPlannerViewModel by viewModels()

    /**
     * The back button only invokes this callback, so pressing back does nothing until the host
     * sets a listener.
     */
    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }
    private var onDismissListener: (() -> Unit)? = null

    /**
     * This field lives in the fragment, not the ViewModel, so it starts at 0 for every new
     * fragment instance. It is passed to each meal row through updateDays.
     */
    private var selectedDayIndex: Int = 0

    // ── Views ──
    private lateinit var btnBack: View
    private lateinit var btnPrevWeek: View
    private lateinit var btnNextWeek: View
    private lateinit var btnToday: View
    private lateinit var monthText: TextView
    private lateinit var weekRangeText: TextView
    private lateinit var plannedCountText: TextView
    private lateinit var rvDaysSelector: RecyclerView
    private lateinit var rvBreakfast: RecyclerView
    private lateinit var rvLunch: RecyclerView
    private lateinit var rvDinner: RecyclerView
    private lateinit var statPlanned: TextView
    private lateinit var statRemaining: TextView
    private lateinit var statProgress: TextView
    private lateinit var statRecipes: TextView
    private lateinit var progressBar: ProgressBar

    // ── 菜品选择面板 ──
    private lateinit var recipeSelectorOverlay: View
    private lateinit var btnCloseSelector: View
    private lateinit var selectorInfoText: TextView
    private lateinit var recipeSelectorRecycler: RecyclerView

    private var recipeSelectAdapter: RecipeSelectAdapter? = null
    private var daySelectorAdapter: DaySelectorAdapter? = null
    private var breakfastAdapter: MealCellAdapter? = null
    private var lunchAdapter: MealCellAdapter? = null
    private var dinnerAdapter: MealCellAdapter? = null

    /** 所有可滚动的 RecyclerView 列表（天选择器 + 3排餐），用于滚动同步 */
    private val scrollableRecyclers = mutableListOf<RecyclerView>()

    /** 滚动同步监听器：任一 RecyclerView 滚动时，同步所有其他 RecyclerView */
    private val syncScrollListener = object : RecyclerView.OnScrollListener() {
        // Each list reports its own scroll, and every other list is moved by the gap to that
        // offset. Example: the source is at 300 and another list is at 120, so that list gets
        // scrollBy(180). Its own callback then finds lists already at 300, so the cascade settles
        // once the offsets match.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val offset = recyclerView.computeHorizontalScrollOffset()
            scrollableRecyclers.forEach { rv ->
                if (rv != recyclerView) {
                    rv.scrollBy(offset - rv.computeHorizontalScrollOffset(), 0)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_meal_planner, container, false)

    /**
     * The order matters: observeViewModel comes last so the adapters and views it writes to are
     * already in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupRecyclerViews()
        setupViews()
        observeViewModel()
    }

    private fun bindViews(view: View) {
        btnBack = view.findViewById(R.id.btn_back)
        btnPrevWeek = view.findViewById(R.id.btn_prev_week)
        btnNextWeek = view.findViewById(R.id.btn_next_week)
        btnToday = view.findViewById(R.id.btn_today)
        monthText = view.findViewById(R.id.month_text)
        weekRangeText = view.findViewById(R.id.week_range_text)
        plannedCountText = view.findViewById(R.id.planned_count_text)
        rvDaysSelector = view.findViewById(R.id.rv_days_selector)
        rvBreakfast = view.findViewById(R.id.rv_breakfast)
        rvLunch = view.findViewById(R.id.rv_lunch)
        rvDinner = view.findViewById(R.id.rv_dinner)
        statPlanned = view.findViewById(R.id.stat_planned)
        statRemaining = view.findViewById(R.id.stat_remaining)
        statProgress = view.findViewById(R.id.stat_progress)
        statRecipes = view.findViewById(R.id.stat_recipes)
        progressBar = view.findViewById(R.id.progress_bar)

        recipeSelectorOverlay = view.findViewById(R.id.recipe_selector_overlay)
        btnCloseSelector = view.findViewById(R.id.btn_close_selector)
        selectorInfoText = view.findViewById(R.id.selector_info_text)
        recipeSelectorRecycler = view.findViewById(R.id.recipe_selector_recycler)
    }

    /**
     * Each of the four lists uses the same horizontal layout, registers the shared listener, and
     * joins scrollableRecyclers so it both drives and follows the others.
     */
    private fun setupRecyclerViews() {
        // 天选择器（横向）
        daySelectorAdapter = DaySelectorAdapter { index ->
            selectedDayIndex = index
            // Every day chip is rebound so the old selection loses its highlight, and then the
            // meal rows receive the new index.
            daySelectorAdapter?.notifyDataSetChanged()
            refreshMealAdapters()
        }
        rvDaysSelector.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rvDaysSelector.adapter = daySelectorAdapter
        rvDaysSelector.addOnScrollListener(syncScrollListener)
        scrollableRecyclers.add(rvDaysSelector)

        // 3排餐横向RecyclerView
        breakfastAdapter = MealCellAdapter(
            findMeal = { dayIndex, mealType -> viewModel.findMealPlan(dayIndex, mealType) },
            mealLabelText = "早餐",
            onMealClick = { dayIndex, mealType -> toggleMeal(dayIndex, mealType) }
        )
        rvBreakfast.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rvBreakfast.adapter = breakfastAdapter
        rvBreakfast.addOnScrollListener(syncScrollListener)
        scrollableRecyclers.add(rvBreakfast)

        lunchAdapter = MealCellAdapter(
            findMeal = { dayIndex, mealType -> viewModel.findMealPlan(dayIndex, mealType) },
            mealLabelText = "午餐",
            onMealClick = { dayIndex, mealType -> toggleMeal(dayIndex, mealType) }
        )
        rvLunch.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rvLunch.adapter = lunchAdapter
        rvLunch.addOnScrollListener(syncScrollListener)
        scrollableRecyclers.add(rvLunch)

        dinnerAdapter = MealCellAdapter(
            findMeal = { dayIndex, mealType -> viewModel.findMealPlan(dayIndex, mealType) },
            mealLabelText = "晚餐",
            onMealClick = { dayIndex, mealType -> toggleMeal(dayIndex, mealType) }
        )
        rvDinner.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rvDinner.adapter = dinnerAdapter
        rvDinner.addOnScrollListener(syncScrollListener)
        scrollableRecyclers.add(rvDinner)
    }

    private fun setupViews() {
        // The overlay background and the close button both end selection through hideDialog,
        // without adding a meal.
        btnBack.setOnClickListener { onDismissListener?.invoke() }
        btnPrevWeek.setOnClickListener { viewModel.previousWeek() }
        btnNextWeek.setOnClickListener { viewModel.nextWeek() }
        btnToday.setOnClickListener { viewModel.resetWeek() }
        recipeSelectorOverlay.setOnClickListener { viewModel.hideDialog() }
        btnCloseSelector.setOnClickListener { viewModel.hideDialog() }

        // 菜品选择 Adapter
        recipeSelectAdapter = RecipeSelectAdapter { recipe ->
            viewModel.addMealPlan(recipe)
        }
        // Recipes show in a two-column grid.
        val gridLayoutManager = GridLayoutManager(requireContext(), 2)
        recipeSelectorRecycler.layoutManager = gridLayoutManager
        recipeSelectorRecycler.adapter = recipeSelectAdapter
    }

    private fun refreshMealAdapters() {
        // Before the first week loads, the value is null, so the rows get an empty list.
        val days = viewModel.dayInfosLive.value ?: emptyList()
        breakfastAdapter?.updateDays(days, selectedDayIndex)
        lunchAdapter?.updateDays(days, selectedDayIndex)
        dinnerAdapter?.updateDays(days, selectedDayIndex)
    }

    /**
     * 21 is the number of slots in a week: 7 days × 3 meals. With 8 planned, remaining is 13 and
     * progress is 800 / 21 = 38, because integer division truncates and never rounds up.
     */
    private fun updateStats() {
        val planned = viewModel.countPlannedDays()
        val remaining = 21 - planned
        val progress = (planned * 100) / 21
        val recipeCount = viewModel.countDistinctRecipes()
        statPlanned.text = planned.toString()
        statRemaining.text = remaining.toString()
        statProgress.text = "$progress%"
        statRecipes.text = recipeCount.toString()
    }

    private fun updatePlannedCountText() {
        // This uses the same count against 21, and it only refreshes when meal plans change, not
        // when the week changes.
        plannedCountText.text = "已规划 ${viewModel.countPlannedDays()}/21 餐"
    }

    private fun observeViewModel() {
        // 年月显示
        viewModel.yearLive.observe(viewLifecycleOwner) { year ->
            monthText.text = "${year}年${viewModel.monthLive.value ?: 1}月"
        }
        // Year and month are separate LiveData, so each observer rebuilds the whole text and uses
        // a literal fallback when the other has not arrived yet.
        viewModel.monthLive.observe(viewLifecycleOwner) { month ->
            monthText.text = "${viewModel.yearLive.value ?: 2026}年${month}月"
        }

        // 周天数显示
        viewModel.dayInfosLive.observe(viewLifecycleOwner) { days ->
            weekRangeText.text = viewModel.getWeekRange()
            daySelectorAdapter?.submitList(days)
            refreshMealAdapters()
            updateStats()
        }

        // 餐规划变化
        viewModel.mealPlansLive.observe(viewLifecycleOwner) {
            // The meal rows are rebound so added or removed meals appear without changing the
            // days.
            refreshMealAdapters()
            updatePlannedCountText()
            updateStats()
        }

        // 对话框显示/隐藏
        viewModel.showDialogLive.observe(viewLifecycleOwner) { show ->
            recipeSelectorOverlay.visibility = if (show) View.VISIBLE else View.GONE
            // The header is built from the ViewModel's stored slot. The size check yields an empty
            // day name when the index is out of range or the days are not loaded yet.
            if (show) {
                val dayIdx = viewModel.selectedDayLive.value ?: 0
                val label = viewModel.selectedMealTypeLive.value ?: ""
                val days = viewModel.dayInfosLive.value ?: emptyList()
                val dayName = if (dayIdx < days.size) days[dayIdx].label() else ""
                selectorInfoText.text = "$dayName - $label"
            }
        }

        // 食谱列表
        viewModel.recipesLive.observe(viewLifecycleOwner) { recipes ->
            recipeSelectAdapter?.submitList(recipes)
        }

        // 加载状态
        viewModel.loadingLive.observe(viewLifecycleOwner) { loading ->
            progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        }

        // 错误
        viewModel.errorLive.observe(viewLifecycleOwner) { msg ->
            if (msg != null) {
                // clearError runs after the toast because LiveData redelivers its latest value to
                // new observers. Leaving the message set would show it again after view
                // recreation.
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                viewModel.clearError()
            }
        }
    }

    /**
     * The slot's current state decides the action: an existing plan is removed directly, and an
     * empty slot goes to selectMeal, which opens the overlay through showDialogLive.
     */
    private fun toggleMeal(dayIndex: Int, mealType: String) {
        val existing = viewModel.findMealPlan(dayIndex, mealType)
        if (existing != null) {
            viewModel.removeMealPlan(dayIndex, mealType)
        } else {
            viewModel.selectMeal(dayIndex, mealType)
        }
    }

    /**
     * The fragment can outlive its view. Clearing the list stops old RecyclerViews from staying in
     * the sync set, and it keeps setupRecyclerViews from adding duplicates when the view is
     * rebuilt.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        scrollableRecyclers.clear()
        recipeSelectAdapter = null
        daySelectorAdapter = null
        breakfastAdapter = null
        lunchAdapter = null
        dinnerAdapter = null
    }
}
