/*
 * Turns the profile tab's four entries into pages opened through the parent MainContentFragment.
 * Each page receives, through its own setter, a callback that calls goBack and pops the top entry
 * of the content back stack.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.profile

import android.view.View
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.MainContentFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.base.BaseFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.settings.SettingsFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools.AchievementsFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools.CookingTimerFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools.MealPlannerFragment

/**
 * 我的：计时器、周食谱、成就与设置的入口
 */
class ProfileFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_profile

    override fun initViews(view: View) {
        // Outside a MainContentFragment there is nowhere to open pages, so no entry gets a click
        // listener.
        val content = parentFragment as? MainContentFragment ?: return
        view.findViewById<View>(R.id.entryTimer).setOnClickListener {
            // Each click builds a new page and pushes it as its own back-stack entry.
            content.showPage(CookingTimerFragment().apply { setBackListener { content.goBack() } })
        }
        view.findViewById<View>(R.id.entryMealPlanner).setOnClickListener {
            content.showPage(MealPlannerFragment().apply { setOnDismissListener { content.goBack() } })
        }
        view.findViewById<View>(R.id.entryAchievements).setOnClickListener {
            content.showPage(AchievementsFragment().apply { setClickListener { content.goBack() } })
        }
        view.findViewById<View>(R.id.entrySettings).setOnClickListener {
            content.showPage(SettingsFragment().apply { setBackCallback { content.goBack() } })
        }
    }

    override fun initData() {}
}
