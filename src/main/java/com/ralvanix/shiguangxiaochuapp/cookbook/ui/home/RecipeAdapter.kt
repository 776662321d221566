/*
 * Shows recipes as grid cards through ListAdapter. Each submitted list is diffed against the
 * current one, matching items by id and rebinding those that are not equal. Each bind fills in the
 * name, time, calories and image, and sets a click listener that hands that recipe to
 * onRecipeClick.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe

/**
 * 菜谱网格 Adapter：图片、名称、时间、热量；点击回调交回菜谱
 */
class RecipeAdapter(
    private val onRecipeClick: (Recipe) -> Unit
) : ListAdapter<Recipe, RecipeAdapter.ViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recipe, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /** Stable per recipe id, for setHasStableIds(true). */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivRecipe: ImageView = itemView.findViewById(R.id.ivRecipe)
        private val tvName: TextView = itemView.findViewById(R.id.tvRecipeName)
        private val tvTime: TextView = itemView.findViewById(R.id.tvRecipeTime)
        private val tvCalories: TextView = itemView.findViewById(R.id.tvRecipeCalories)

        fun bind(recipe: Recipe) {
            tvName.text = recipe.name
            // E.g. time 25 and calories 320 show as "⏱️ 25分钟" and "320 kcal".
            tvTime.text = "⏱️ ${recipe.time}分钟"
            tvCalories.text = "${recipe.calories} kcal"
            // Loading into the same ImageView replaces its previous request, so a recycled card
            // does not show an earlier recipe's image. A null or failed image leaves bg_card.
            Glide.with(itemView)
                .load(recipe.image)
                .placeholder(R.drawable.bg_card)
                .error(R.drawable.bg_card)
                .into(ivRecipe)
            // Set again on every bind, so a recycled view always reports the recipe currently
            // bound to it.
            itemView.setOnClickListener { onRecipeClick(recipe) }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Recipe>() {
            override fun areItemsTheSame(oldItem: Recipe, newItem: Recipe) = oldItem.id == newItem.id
            // Decides whether a matched item is rebound, using Recipe's own equals.
            override fun areContentsTheSame(oldItem: Recipe, newItem: Recipe) = oldItem == newItem
        }
    }
}
