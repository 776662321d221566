/*
 * Runs in-screen navigation with its child FragmentManager. The four tabs are created lazily into
 * tabContainer and switched by show and hide, so each keeps its state. Other screens opened with
 * showPage go into pageContainer as back-stack entries. The bottom bar is hidden while any entry
 * is on the stack, and selecting a tab first clears the stack.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.category.CategoryFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.home.HomeFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.ingredients.IngredientsFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.profile.ProfileFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.recipe.RecipeDetailFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.recipe.RecipeListFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.web.CancelNoticeFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.web.WebViewFragment

/**
 * 主内容：底部导航的四个标签页是子 Fragment（显示/隐藏切换），
 * 打开的页面压在子 FragmentManager 的返回栈上，返回即出栈。
 */
class MainContentFragment : BaseFragment() {

    private lateinit var bottomNav: View
    /**
     * Order matters: each item's list index is the tab index used by createTab and tabTag (0 home,
     * 1 category, 2 ingredients, 3 profile).
     */
    private lateinit var navItems: List<TextView>

    override fun getLayoutId(): Int = R.layout.fragment_main_content

    override fun initViews(view: View) {
        bottomNav = view.findViewById(R.id.bottomNavBar)
        navItems = listOf(R.id.navHome, R.id.navCategory, R.id.navIngredients, R.id.navProfile)
            .map { view.findViewById(it) }
        navItems.forEachIndexed { index, item -> item.setOnClickListener { selectTab(index) } }
        // The bar belongs to the tab screens: an opened page covers the whole screen.
        childFragmentManager.addOnBackStackChangedListener {
            // E.g. opening one page makes the count 1 and hides the bar; popping it makes the
            // count 0 and shows the bar again.
            bottomNav.visibility = if (childFragmentManager.backStackEntryCount > 0) View.GONE else View.VISIBLE
        }
    }

    override fun initData() {
        // Restored tab fragments keep their tags, so the first tab is selected only when no tab
        // has been created yet.
        if (childFragmentManager.findFragmentByTag(tabTag(0)) == null) selectTab(0)
    }

    fun selectTab(index: Int) {
        val manager = childFragmentManager
        // Opened pages belong to the tab they were opened from; leaving it closes them.
        if (manager.backStackEntryCount > 0) {
            // Popping synchronously and inclusively with a null name empties the stack and undoes
            // each page's hides before the lookups below run.
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val transaction = manager.beginTransaction()
        for (i in navItems.indices) {
            val existing = manager.findFragmentByTag(tabTag(i))
            // The selected tab is added if new, or shown if it exists. Every other existing tab is
            // hidden, and tabs never opened stay uncreated.
            when {
                i == index && existing == null -> transaction.add(R.id.tabContainer, createTab(i), tabTag(i))
                i == index -> transaction.show(existing!!)
                existing != null -> transaction.hide(existing)
            }
        }
        // This transaction is not put on the back stack, so Back never reverses a tab switch.
        transaction.commitNow()
        navItems.forEachIndexed { i, item ->
            item.setTextColor(ContextCompat.getColor(requireContext(), if (i == index) R.color.accent else R.color.text_secondary))
        }
    }

    /**
     * Any index other than 0 to 2 yields the profile tab.
     */
    private fun createTab(index: Int): Fragment = when (index) {
        0 -> HomeFragment()
        1 -> CategoryFragment()
        2 -> IngredientsFragment()
        else -> ProfileFragment()
    }

    private fun tabTag(index: Int) = "tab_$index"

    /**
     * 打开一个页面：隐藏当前可见的子 Fragment，新页面入返回栈。
     */
    fun showPage(page: Fragment) {
        val transaction = childFragmentManager.beginTransaction()
        // Hides whatever is on screen (the current tab or the top page) but leaves dialog
        // fragments alone. Popping the entry later re-shows them.
        childFragmentManager.fragments.filter { it.isVisible && it !is DialogFragment }.forEach { transaction.hide(it) }
        transaction.add(R.id.pageContainer, page).addToBackStack(null).commit()
    }

    fun goBack() {
        // Pops only the top entry, asynchronously; with an empty stack nothing happens.
        childFragmentManager.popBackStack()
    }

    fun showRecipeDetail(recipeId: String) = showPage(RecipeDetailFragment.newInstance(recipeId))

    fun showRecipeList(categoryId: String, categoryName: String) =
        showPage(RecipeListFragment.newInstance(categoryId, categoryName))

    fun showWebView(url: String, title: String) = showPage(WebViewFragment.newInstance(url, title))

    fun showCancelNotice() = showPage(CancelNoticeFragment())
}
