/*
 * Shows a list of MealPlannerViewModel.DayInfo as day cells in a RecyclerView and highlights one
 * selected position. submitList replaces the whole list and redraws every cell. A click moves the
 * selection, redraws only the old and new cells and reports the new index through onDaySelected.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.R

class DaySelectorAdapter(
    private val onDaySelected: (Int) -> Unit
) : RecyclerView.Adapter<DaySelectorAdapter.ViewHolder>() {

    private var days: List<MealPlannerViewModel.DayInfo> = emptyList()
    /**
     * Starts at 0, so the first day looks selected before any click, and submitList leaves it as
     * it is.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_day_selector, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val day = days[position]
        holder.bind(day, position == selectedPosition)
    }

    override fun getItemCount() = days.size

    fun submitList(list: List<MealPlannerViewModel.DayInfo>) {
        days = list
        // Because the whole list is replaced, every visible cell is rebound.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val dayName: TextView = itemView.findViewById(R.id.day_name)
        private val dayDate: TextView = itemView.findViewById(R.id.day_date)

        fun bind(day: MealPlannerViewModel.DayInfo, isSelected: Boolean) {
            dayName.text = day.dayName
            dayDate.text = "${day.dayOfMonth}日"

            // Each branch sets the background and both text colours, because recycled holders
            // would otherwise keep the look of the day they showed before.
            if (isSelected) {
                itemView.setBackgroundResource(R.drawable.bg_day_selected)
                dayName.setTextColor(Color.WHITE)
                dayDate.setTextColor(Color.parseColor("#B3FFFFFF"))
            } else {
                itemView.setBackgroundResource(R.drawable.bg_day_selector_normal)
                dayName.setTextColor(itemView.context.getColor(R.color.text_primary))
                dayDate.setTextColor(itemView.context.getColor(R.color.text_secondary))
            }

            itemView.setOnClickListener {
                // The position is read when the click happens, not at bind time, since items may
                // have moved; NO_POSITION, which is given while a layout is pending, is ignored.
                val position = absoluteAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val previousPosition = selectedPosition
                    selectedPosition = position
                    // For example, with 0 selected, tapping cell 3 redraws cell 0 as unselected
                    // and cell 3 as selected, then calls onDaySelected(3).
                    notifyItemChanged(previousPosition)
                    notifyItemChanged(selectedPosition)
                    onDaySelected(selectedPosition)
                }
            }
        }
    }
}
