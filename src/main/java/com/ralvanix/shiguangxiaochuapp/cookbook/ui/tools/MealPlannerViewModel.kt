/*
 * Backs the weekly meal-planner screen: loadWeek turns weekOffset into seven DayInfo entries from
 * Monday, publishes them with that Monday's year and month, clears the old plans and starts
 * loadMealPlans for that date range. Edits go through changePlans, which calls the repository and
 * then reloads the same range, so mealPlansLive is refreshed from the backend rather than edited
 * in place. selectMeal stores the day index and meal type that addMealPlan reads later. The
 * recipes offered for picking are fetched once, at construction.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.MealPlan
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import kotlinx.coroutines.launch
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * 周食谱规划：显示的一周（周一起七天）、这周的规划（后端 MealPlanRepository）、
 * 选菜面板与可选菜谱。
 */
class MealPlannerViewModel : ViewModel() {

    /**
     * One column of the shown week; date is the yyyy-MM-dd text from LocalDate.toString, which
     * loadMealPlans sends as the range bounds and findMealPlan compares with MealPlan.date.
     */
    data class DayInfo(val date: String, val dayName: String, val dayOfMonth: Int) {
        fun label(): String = "$dayName ${dayOfMonth}日"
    }

    private val _yearLive = MutableLiveData<Int>()
    val yearLive: LiveData<Int> = _yearLive
    private val _monthLive = MutableLiveData<Int>()
    val monthLive: LiveData<Int> = _monthLive
    private val _dayInfosLive = MutableLiveData<List<DayInfo>>()
    val dayInfosLive: LiveData<List<DayInfo>> = _dayInfosLive
    private val _mealPlansLive = MutableLiveData<List<MealPlan>>(emptyList())
    val mealPlansLive: LiveData<List<MealPlan>> = _mealPlansLive
    private val _showDialogLive = MutableLiveData(false)
    val showDialogLive: LiveData<Boolean> = _showDialogLive
    private val _selectedDayLive = MutableLiveData(0)
    val selectedDayLive: LiveData<Int> = _selectedDayLive
    private val _selectedMealTypeLive = MutableLiveData("")
    val selectedMealTypeLive: LiveData<String> = _selectedMealTypeLive
    private val _recipesLive = MutableLiveData<List<Recipe>>(emptyList())
    val recipesLive: LiveData<List<Recipe>> = _recipesLive
    private val _loadingLive = MutableLiveData(false)
    val loadingLive: LiveData<Boolean> = _loadingLive
    private val _errorLive = MutableLiveData<String?>()
    val errorLive: LiveData<String?> = _errorLive

    /**
     * Whole weeks away from the current one: 0 is this week and -1 last week; loadWeek adds it to
     * this week's Monday.
     */
    private var weekOffset = 0
    /**
     * Synchronous copy of dayInfosLive, read by the range, lookup and add code; after init it
     * always holds seven entries, Monday to Sunday.
     */
    private var days: List<DayInfo> = emptyList()

    /**
     * loadWeek must run first, because loadMealPlans reads days.first() and would throw on the
     * empty starting list.
     */
    init {
        loadWeek()
        loadRecipes()
    }

    fun previousWeek() = moveWeek(weekOffset - 1)
    fun nextWeek() = moveWeek(weekOffset + 1)
    fun resetWeek() = moveWeek(0)

    private fun moveWeek(offset: Int) {
        weekOffset = offset
        loadWeek()
    }

    private fun loadWeek() {
        // with(MONDAY) stays inside the current Monday-based week, so on a Sunday it moves six
        // days back; a weekOffset of -1 then subtracts seven more days.
        val monday = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(weekOffset.toLong())
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so value - 1 indexes DAY_NAMES
        // directly.
        days = (0L..6L).map { monday.plusDays(it) }.map { date ->
            DayInfo(date.toString(), DAY_NAMES[date.dayOfWeek.value - 1], date.dayOfMonth)
        }
        // A week that crosses a month end reports the Monday's year and month; a week from the
        // 29th to the 5th shows the first of the two months.
        _yearLive.value = monday.year
        _monthLive.value = monday.monthValue
        // Cleared before the request, so the previous week's plans never show against the new
        // dates while it is pending.
        _mealPlansLive.value = emptyList()
        _dayInfosLive.value = days
        loadMealPlans()
    }

    /** 例如 "12月14日 - 12月20日" */
    fun getWeekRange(): String {
        if (days.isEmpty()) return ""
        val first = LocalDate.parse(days.first().date)
        val last = LocalDate.parse(days.last().date)
        return "${first.monthValue}月${first.dayOfMonth}日 - ${last.monthValue}月${last.dayOfMonth}日"
    }

    private fun loadMealPlans() {
        val start = days.first().date
        val end = days.last().date
        viewModelScope.launch {
            _loadingLive.value = true
            RepositoryProvider.getMealPlanRepository().getMealPlans(start, end)
                .onSuccess { plans ->
                    // A reply for a week that is no longer shown is dropped.
                    if (days.first().date == start) _mealPlansLive.value = plans
                }
                .onFailure { _errorLive.value = it.message ?: "加载规划失败" }
            // Runs after either branch, including when a stale reply was dropped.
            _loadingLive.value = false
        }
    }

    private fun loadRecipes() {
        viewModelScope.launch {
            try {
                // Only the first page of 20 recipes is requested; no later page is loaded here.
                val response = HttpClient.apiService.getRecipes(mapOf("page" to 1, "pageSize" to 20))
                // code 1 is the only value treated as success; a null data yields an empty list
                // instead of keeping the old one.
                if (response.code == 1) _recipesLive.value = response.data?.list ?: emptyList()
                else _errorLive.value = response.message
            } catch (e: Exception) {
                _errorLive.value = e.message ?: "加载菜谱失败"
            }
        }
    }

    /**
     * Returns null when dayIndex is outside 0..6 or no plan matches; if two plans share a slot,
     * the first in the list wins.
     */
    fun findMealPlan(dayIndex: Int, mealType: String): MealPlan? {
        val date = days.getOrNull(dayIndex)?.date ?: return null
        return _mealPlansLive.value?.find { it.date == date && it.meal_type == mealType }
    }

    /** 本周已规划的餐数（每天三餐，共 21） */
    fun countPlannedDays(): Int =
        _mealPlansLive.value.orEmpty().distinctBy { it.date to it.meal_type }.size

    /**
     * A recipe planned several times counts once, e.g. plans with recipe ids a, a, b give 2.
     */
    fun countDistinctRecipes(): Int = _mealPlansLive.value.orEmpty().map { it.recipe_id }.distinct().size

    /**
     * Must come before addMealPlan, which reads the day index and meal type stored here.
     */
    fun selectMeal(dayIndex: Int, mealType: String) {
        _selectedDayLive.value = dayIndex
        _selectedMealTypeLive.value = mealType
        _showDialogLive.value = true
    }

    fun hideDialog() {
        _showDialogLive.value = false
    }

    fun addMealPlan(recipe: Recipe) {
        // An index outside the seven days drops the add without any message.
        val day = days.getOrNull(_selectedDayLive.value ?: 0) ?: return
        val mealType = _selectedMealTypeLive.value ?: return
        // The dialog is closed before the request, so it stays closed even when the add fails.
        hideDialog()
        changePlans("添加失败") {
            RepositoryProvider.getMealPlanRepository()
                .addMealPlan(day.date, mealType, recipe.id, recipe.name, recipe.time)
        }
    }

    fun removeMealPlan(dayIndex: Int, mealType: String) {
        val plan = findMealPlan(dayIndex, mealType) ?: return
        changePlans("移除失败") { RepositoryProvider.getMealPlanRepository().deleteMealPlan(plan.id) }
    }

    /** Runs a change on the backend, then reloads the week, which ends the loading state. */
    private fun changePlans(failure: String, change: suspend () -> Result<*>) {
        // On success loadingLive stays true until the coroutine started by loadMealPlans finishes;
        // only the failure branch resets it here.
        viewModelScope.launch {
            _loadingLive.value = true
            change()
                .onSuccess { loadMealPlans() }
                .onFailure {
                    _errorLive.value = it.message ?: failure
                    _loadingLive.value = false
                }
        }
    }

    fun clearError() {
        _errorLive.value = null
    }

    companion object {
        private val DAY_NAMES = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    }
}
