/*
 * Binds achievement records into RecyclerView rows and styles each row as unlocked or locked. For
 * locked items with some progress, it also sizes a progress bar to the completed fraction. The
 * adapter owns a mutable list, and updateAchievements replaces that list in full before redrawing,
 * so the caller passes in the already filtered items. onCreateViewHolder inflates a row and caches
 * its child views in ViewHolder. onBindViewHolder hands each item to bind, which posts the
 * bar-width calculation so it runs later on the UI thread, when the parent's width can be read.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.R

/**
 * updateAchievements clears and refills this list in place, so a caller that keeps a reference to
 * it sees those changes.
 */
class AchievementAdapter(
    private val achievements: MutableList<AchievementsFragment.AchievementData>
) : RecyclerView.Adapter<AchievementAdapter.ViewHolder>() {

    /**
     * Child views are looked up once per inflated row. bind sets the visibility, colors,
     * background and alpha in both branches, so a recycled row never keeps the look of the item it
     * showed before.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconContainer: View = itemView.findViewById(R.id.icon_container)
        val icon: TextView = itemView.findViewById(R.id.achievement_icon)
        val title: TextView = itemView.findViewById(R.id.achievement_title)
        val badge: TextView = itemView.findViewById(R.id.achievement_badge)
        val points: TextView = itemView.findViewById(R.id.achievement_points)
        val description: TextView = itemView.findViewById(R.id.achievement_description)
        val unlockedDate: TextView = itemView.findViewById(R.id.achievement_unlocked_date)
        val progressContainer: View = itemView.findViewById(R.id.progress_container)
        val progressText: TextView = itemView.findViewById(R.id.progress_text)
        val progressFill: View = itemView.findViewById(R.id.progress_fill)

        fun bind(achievement: AchievementsFragment.AchievementData) {
            icon.text = achievement.icon
            title.text = achievement.title
            description.text = achievement.description
            points.text = "${achievement.points} 积分"

            val context = itemView.context

            if (achievement.unlocked) {
                iconContainer.setBackgroundResource(R.drawable.bg_achievement_icon_bg)
                icon.setTextColor(ContextCompat.getColor(context, R.color.accent))
                title.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                itemView.setBackgroundResource(R.drawable.bg_achievement_unlocked)
                itemView.alpha = 1f
                badge.visibility = View.VISIBLE
                unlockedDate.visibility = View.VISIBLE
                unlockedDate.text = "解锁于 ${achievement.unlockedDate}"
                progressContainer.visibility = View.GONE
            } else {
                iconContainer.setBackgroundResource(R.drawable.bg_achievement_icon_bg)
                icon.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                title.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                itemView.setBackgroundResource(R.drawable.bg_achievement_normal)
                itemView.alpha = 0.8f
                badge.visibility = View.GONE
                unlockedDate.visibility = View.GONE

                // Only locked items with progress above zero show the bar; a progress of zero
                // hides it, and so does every unlocked item.
                if (achievement.progress > 0) {
                    progressContainer.visibility = View.VISIBLE
                    progressText.text = "${achievement.progress} / ${achievement.total}"
                    // The width is set in a posted task because a freshly inflated parent can
                    // still report a width of zero while the row is being bound. The task passes
                    // this same holder.
                    progressFill.post {
                        updateProgressWidth(this, achievement)
                    }
                } else {
                    progressContainer.visibility = View.GONE
                }
            }
        }

        /**
         * Converts progress to a whole percentage, then scales the parent's width by it with
         * integer arithmetic: progress 3 of total 5 gives 60, and a 250 px parent then gives a 150
         * px fill. A total of 0 yields 0% instead of dividing by zero, and a fill whose parent is
         * not a ViewGroup is left unchanged.
         */
        private fun updateProgressWidth(
            holder: ViewHolder,
            achievement: AchievementsFragment.AchievementData
        ) {
            val parent = holder.progressFill.parent as? ViewGroup ?: return
            val maxWidth = parent.width
            val percentage = if (achievement.total > 0) {
                (achievement.progress.toFloat() / achievement.total * 100).toInt()
            } else 0
            // The layoutParams are assigned back, not just mutated, so that the view requests a
            // new layout with the new width.
            val params = holder.progressFill.layoutParams
            params.width = (maxWidth * percentage / 100)
            holder.progressFill.layoutParams = params
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_achievement, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(achievements[position])
    }

    override fun getItemCount(): Int = achievements.size

    /**
     * Copies the new items into the adapter's own list, so later changes to the argument do not
     * reach it. Every row is then redrawn, since no per-item difference is computed.
     */
    fun updateAchievements(newAchievements: List<AchievementsFragment.AchievementData>) {
        achievements.clear()
        achievements.addAll(newAchievements)
        notifyDataSetChanged()
    }
}
