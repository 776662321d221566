/*
 * Shows one category's recipes in a two-column grid. newInstance stores the category id and name
 * in arguments. initViews sets the title and grid, and initData loads the first page straight from
 * HttpClient.apiService and fills the adapter. Tapping a recipe asks the parent
 * MainContentFragment to open its detail page.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.recipe

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.api.HttpClient
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.MainContentFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.home.RecipeAdapter
import kotlinx.coroutines.launch

/**
 * 分类下的菜谱列表，点击进入详情
 */
class RecipeListFragment : BaseFragment() {

    private lateinit var tvEmpty: TextView
    /**
     * Created with the fragment rather than with the view, so a recreated view reattaches the same
     * adapter and list.
     */
    private val recipeAdapter = RecipeAdapter { recipe ->
        (parentFragment as? MainContentFragment)?.showRecipeDetail(recipe.id)
    }

    override fun getLayoutId(): Int = R.layout.fragment_recipe_list

    override fun initViews(view: View) {
        view.findViewById<TextView>(R.id.tvTitle).text = arguments?.getString(ARG_CATEGORY_NAME)
        // When opened through showPage, the parent manager is MainContentFragment's child manager,
        // so this pops the same stack as goBack.
        view.findViewById<View>(R.id.btnBack).setOnClickListener { parentFragmentManager.popBackStack() }
        tvEmpty = view.findViewById(R.id.tvEmpty)
        view.findViewById<RecyclerView>(R.id.rvRecipes).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = recipeAdapter
        }
    }

    override fun initData() {
        // Without a category id nothing is loaded, and the empty text keeps the visibility its
        // layout gives it.
        val categoryId = arguments?.getString(ARG_CATEGORY_ID) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val recipes = try {
                // Only page 1 with 20 items is requested; later pages are never fetched.
                val response = HttpClient.apiService.getRecipesByCategory(
                    mapOf("category_id" to categoryId, "page" to 1, "page_size" to 20)
                )
                // A code other than 1 shows the empty text just as an empty list would, but
                // without a toast.
                if (response.code == 1) response.data?.list ?: emptyList() else emptyList()
            } catch (e: Exception) {
                showToast("加载失败，请检查网络")
                emptyList()
            }
            recipeAdapter.submitList(recipes)
            tvEmpty.visibility = if (recipes.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_CATEGORY_NAME = "category_name"

        fun newInstance(categoryId: String, categoryName: String) = RecipeListFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CATEGORY_ID, categoryId)
                putString(ARG_CATEGORY_NAME, categoryName)
            }
        }
    }
}
