/*
 * Lists recipes to pick from. Each row shows the name, a line with minutes and difficulty, and an
 * image loaded by Glide, and a tap hands that Recipe to the callback. submitList swaps in the
 * whole list and redraws every row without diffing.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.Recipe

/**
 * 选择菜谱Adapter
 */
class RecipeSelectAdapter(
    private val onItemClick: (Recipe) -> Unit
) : RecyclerView.Adapter<RecipeSelectAdapter.ViewHolder>() {

    private var recipes: List<Recipe> = emptyList()

    fun submitList(list: List<Recipe>) {
        recipes = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_meal_recipe_select, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindRecipe(recipes[position])
    }

    override fun getItemCount(): Int = recipes.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val recipeImageView: ImageView = itemView.findViewById(R.id.recipe_image)
        private val recipeNameView: TextView = itemView.findViewById(R.id.recipe_name)
        private val recipeInfoView: TextView = itemView.findViewById(R.id.recipe_info)

        fun bindRecipe(recipe: Recipe) {
            recipeNameView.text = recipe.name
            // A recipe with time 30 and difficulty 3 reads 30分钟 | 3星难度.
            recipeInfoView.text = "${recipe.time}分钟 | ${recipe.difficulty}星难度"

            // Null and empty image both get a plain dark background, and no Glide request is made;
            // a request or picture that this row had for an earlier recipe is cleared.
            if (recipe.image.isNullOrEmpty()) {
                Glide.with(itemView.context).clear(recipeImageView)
                recipeImageView.setImageDrawable(null)
                recipeImageView.setBackgroundColor(android.graphics.Color.parseColor("#2E2C28"))
            } else {
                // The bg_card drawable shows while the image loads, and centerCrop fills the view
                // by cutting off edges that don't fit. Loading into the view also replaces any
                // request the reused row still had.
                Glide.with(itemView.context)
                    .load(recipe.image)
                    .placeholder(R.drawable.bg_card)
                    .centerCrop()
                    .into(recipeImageView)
            }

            // The listener is set on every bind so a reused row reports the recipe it now shows.
            itemView.setOnClickListener {
                onItemClick(recipe)
            }
        }
    }
}
