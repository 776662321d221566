/*
 * Shows one meal slot across a row of days. Each cell looks up the plan for its day index and this
 * adapter's fixed meal label, then shows either the recipe's name and time or an empty add prompt.
 * The days and the selected index are replaced together only through updateDays, which redraws
 * every cell. Every tap, on the cell or on its delete button, goes to the same callback with the
 * day index and the label, and the owner decides what to do.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.MealPlan

/**
 * 膳食计划Cell Adapter
 */
class MealCellAdapter(
    private val findMeal: (Int, String) -> MealPlan?,
    private val mealLabelText: String,
    private val onMealClick: (Int, String) -> Unit
) : RecyclerView.Adapter<MealCellAdapter.ViewHolder>() {

    private var days: List<MealPlannerViewModel.DayInfo> = emptyList()
    private var selectedIndex = 0

    /**
     * Refreshes the whole list. The selected index only chooses each cell's background, so
     * changing the selection also needs this call.
     */
    fun updateDays(daysList: List<MealPlannerViewModel.DayInfo>, selectedIdx: Int) {
        days = daysList
        selectedIndex = selectedIdx
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_meal_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val day = days[position]
        // The adapter position is passed on as the day index, so the days list must follow the
        // same order that findMeal and the click callback use to count days.
        holder.bindDay(day, position)
    }

    override fun getItemCount(): Int = days.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val contentAddedLayout: LinearLayout = itemView.findViewById(R.id.content_added)
        private val contentAddView: TextView = itemView.findViewById(R.id.content_add)
        private val recipeNameView: TextView = itemView.findViewById(R.id.recipe_name)
        private val recipeTimeView: TextView = itemView.findViewById(R.id.recipe_time)
        private val deleteButton: TextView = itemView.findViewById(R.id.btn_delete)

        fun bindDay(day: MealPlannerViewModel.DayInfo, dayIndex: Int) {
            val meal = findMeal(dayIndex, mealLabelText)
            val isSelected = dayIndex == selectedIndex

            // 设置背景
            itemView.setBackgroundResource(
                if (isSelected) R.drawable.bg_meal_cell_selected
                else R.drawable.bg_meal_cell_normal
            )

            if (meal != null) {
                // 有菜谱
                contentAddedLayout.visibility = View.VISIBLE
                contentAddView.visibility = View.GONE
                recipeNameView.text = meal.recipe_name
                // A missing recipe_time shows as 0 minutes, as in ⏱ 0分钟.
                recipeTimeView.text = "⏱ ${meal.recipe_time ?: 0}分钟"

                // 删除按钮同样交给cell点击回调处理
                deleteButton.setOnClickListener {
                    onMealClick(dayIndex, mealLabelText)
                }
            } else {
                // 空cell
                contentAddedLayout.visibility = View.GONE
                contentAddView.visibility = View.VISIBLE
            }

            itemView.setOnClickListener {
                onMealClick(dayIndex, mealLabelText)
            }
        }
    }
}
