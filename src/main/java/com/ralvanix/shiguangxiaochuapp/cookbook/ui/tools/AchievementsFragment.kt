/*
 * Shows the achievement screen: a level and points summary, four filter tabs with counts, and a
 * list built from a fixed in-memory set of achievements. onViewCreated wires the back button, tabs
 * and adapter, fills the list, and then calls refreshUi. refreshUi recomputes level, points and
 * counts from the full list and hands the adapter only the items that match the current filter.
 * Level, progress and totals are computed properties read fresh on each refresh. setFilter,
 * updateCounts and refreshUi all go through binding, which exists only between onCreateView and
 * onDestroyView.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.databinding.FragmentAchievementsBinding

class AchievementsFragment : Fragment() {

    private var _binding: FragmentAchievementsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, while _binding is null.
     */
    private val binding get() = _binding!!
    private var adapter: AchievementAdapter? = null
    private val achievements: MutableList<AchievementData> = mutableListOf()
    /**
     * Holds one of all, unlocked, inProgress or notStarted. Any other value makes
     * filteredAchievements return everything and leaves no tab highlighted.
     */
    private var filter: String = "all"
    /**
     * Invoked by the back button; while it is unset, a tap does nothing.
     */
    private var clickListener: (() -> Unit)? = null

    /**
     * Levels come from unlocked points: below 20 is level 1, 20 gives 2, 50 gives 3, 100 gives 4,
     * and 200 or more gives 5. The loaded data unlocks only a 10-point achievement, so the screen
     * starts at level 1.
     */
    private val level: Int
        get() {
            val sum = totalPoints
            return when {
                sum >= 200 -> 5
                sum >= 100 -> 4
                sum >= 50 -> 3
                sum >= 20 -> 2
                else -> 1
            }
        }

    /**
     * levelMin[level - 1] is the floor of the current level and levelMin[level] the next one. For
     * example, 10 points gives level 1 and (10 - 0) / 20 = 50%. At level 5 the next floor is 999,
     * so 250 points gives 50 / 799, which is 6%.
     */
    private val levelProgressPercent: Int
        get() {
            val points = totalPoints
            val currentLevel = level
            // Minimum points of each level
            val levelMin = listOf(0, 20, 50, 100, 200, 999)
            val currentMin = levelMin[currentLevel - 1]
            val nextMin = levelMin[currentLevel]
            return if (nextMin > currentMin) {
                (((points - currentMin).toFloat() / (nextMin - currentMin)) * 100).toInt()
            } else 100
        }

    /**
     * Distance to the next level's floor, using the same table as levelProgressPercent: 10 points
     * at level 1 gives 20 - 10 = 10.
     */
    private val pointsToNextLevel: Int
        get() {
            val points = totalPoints
            val currentLevel = level
            val levelMin = listOf(0, 20, 50, 100, 200, 999)
            val nextMin = levelMin[currentLevel]
            return nextMin - points
        }

    /**
     * Only unlocked achievements count; the points of locked ones add nothing, however close they
     * are.
     */
    private val totalPoints: Int
        get() = achievements.filter { it.unlocked }.sumOf { it.points }

    private val unlockedCount: Int
        get() = achievements.count { it.unlocked }

    /**
     * The in-progress and not-started filters split locked items by whether progress is above
     * zero. With the loaded data this gives 1 unlocked, 8 in progress and 3 not started, which
     * sums to all 12.
     */
    private val filteredAchievements: List<AchievementData>
        get() = when (filter) {
            "unlocked" -> achievements.filter { it.unlocked }
            "inProgress" -> achievements.filter { !it.unlocked && it.progress > 0 }
            "notStarted" -> achievements.filter { !it.unlocked && it.progress == 0 }
            else -> achievements.toList()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAchievementsBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The list must be loaded before refreshUi, because refreshUi is the first call that passes
     * items to the adapter and writes the summary.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        loadAchievements()
        refreshUi()
    }

    fun setFilter(filter: String) {
        this.filter = filter
        updateCounts()
        refreshUi()
    }

    fun setClickListener(listener: () -> Unit) {
        this.clickListener = listener
    }

    private fun setupViews() {
        binding.btnBack.setOnClickListener {
            clickListener?.invoke()
        }

        // The adapter keeps its own list so filtering does not alter the full list
        adapter = AchievementAdapter(achievements.toMutableList())
        binding.achievementsRecycler.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@AchievementsFragment.adapter
        }

        binding.tabAll.setOnClickListener { filterAll(it) }
        binding.tabUnlocked.setOnClickListener { filterUnlocked(it) }
        binding.tabInProgress.setOnClickListener { filterInProgress(it) }
        binding.tabNotStarted.setOnClickListener { filterNotStarted(it) }

        // This runs while achievements is still empty, because loadAchievements comes after
        // setupViews. The tabs show zero until refreshUi calls updateCounts again.
        updateCounts()
    }

    /**
     * Clears first, so repeated calls replace the data instead of appending duplicates. Arguments
     * follow constructor order: progress, total, unlocked flag, points and unlock date come last,
     * and locked entries carry an empty date.
     */
    private fun loadAchievements() {
        achievements.clear()
        achievements.addAll(
            listOf(
                AchievementData("1", "初学者", "完成你的第一道菜", "🍳", 1, 1, true, 10, "2026-07-01"),
                AchievementData("2", "厨房新手", "完成5道不同的菜谱", "👨‍🍳", 3, 5, false, 20, ""),
                AchievementData("3", "家常高手", "完成20道菜谱", "👨‍🍳", 10, 20, false, 50, ""),
                AchievementData("4", "健康饮食", "收藏10个低热量菜谱", "🥗", 4, 10, false, 15, ""),
                AchievementData("5", "烘焙达人", "完成5个烘焙食谱", "🧁", 0, 5, false, 30, ""),
                AchievementData("6", "早餐达人", "收藏并完成10个早餐菜谱", "🥞", 2, 10, false, 20, ""),
                AchievementData("7", "素食主义者", "完成10个素食菜谱", "🥗", 6, 10, false, 25, ""),
                AchievementData("8", "肉食爱好者", "完成10个肉类菜谱", "🥩", 8, 10, false, 25, ""),
                AchievementData("9", "汤品专家", "完成5个汤类食谱", "🍲", 2, 5, false, 15, ""),
                AchievementData("10", "甜点大师", "完成10个甜点食谱", "🍰", 1, 10, false, 40, ""),
                AchievementData("11", "海鲜达人", "完成10个海鲜菜谱", "🐟", 0, 10, false, 35, ""),
                AchievementData("12", "速度之星", "在10分钟内完成一道菜", "⏱️", 0, 1, false, 20, "")
            )
        )
    }

    /**
     * The view argument is unused; each handler only picks a filter key.
     */
    private fun filterAll(view: View) { setFilter("all") }
    private fun filterUnlocked(view: View) { setFilter("unlocked") }
    private fun filterInProgress(view: View) { setFilter("inProgress") }
    private fun filterNotStarted(view: View) { setFilter("notStarted") }

    /**
     * Counts always come from the full list, not the filtered one, so the tab numbers stay the
     * same whichever tab is selected. The selected tab gets the accent color and accent
     * background; the others get secondary text and background resource 0, which removes any
     * background.
     */
    private fun updateCounts() {
        val all = achievements.size
        val unlocked = achievements.count { it.unlocked }
        val inProgress = achievements.count { !it.unlocked && it.progress > 0 }
        val notStarted = achievements.count { !it.unlocked && it.progress == 0 }

        binding.tabAll.text = "全部 $all"
        binding.tabUnlocked.text = "已解锁 $unlocked"
        binding.tabInProgress.text = "进行中 $inProgress"
        binding.tabNotStarted.text = "未开始 $notStarted"

        val accentColor = ContextCompat.getColor(requireContext(), R.color.accent)
        val secondaryColor = ContextCompat.getColor(requireContext(), R.color.text_secondary)

        binding.tabAll.setTextColor(if (filter == "all") accentColor else secondaryColor)
        binding.tabAll.setBackgroundResource(if (filter == "all") R.drawable.bg_tag_accent else 0)
        binding.tabUnlocked.setTextColor(if (filter == "unlocked") accentColor else secondaryColor)
        binding.tabUnlocked.setBackgroundResource(if (filter == "unlocked") R.drawable.bg_tag_accent else 0)
        binding.tabInProgress.setTextColor(if (filter == "inProgress") accentColor else secondaryColor)
        binding.tabInProgress.setBackgroundResource(if (filter == "inProgress") R.drawable.bg_tag_accent else 0)
        binding.tabNotStarted.setTextColor(if (filter == "notStarted") accentColor else secondaryColor)
        binding.tabNotStarted.setBackgroundResource(if (filter == "notStarted") R.drawable.bg_tag_accent else 0)
    }

    private fun refreshUi() {
        binding.levelText.text = "Lv.${level}"
        binding.nextLevelHint.text = "距离下一级还需 $pointsToNextLevel 积分"
        binding.totalPoints.text = "$totalPoints"
        binding.unlockedCount.text = "$unlockedCount"
        binding.totalCount.text = "${achievements.size}"

        // Posted so that the parent's width is read later on the UI thread rather than during view
        // creation, when it may still be zero. The fill is that width times levelProgressPercent
        // over 100; for example, a 300 px track at 50% gives 150 px.
        binding.levelProgressFill.post {
            val parent = binding.levelProgressFill.parent as? ViewGroup ?: return@post
            val maxWidth = parent.width
            val params = binding.levelProgressFill.layoutParams
            params.width = maxWidth * levelProgressPercent / 100
            binding.levelProgressFill.layoutParams = params
        }

        updateCounts()
        // Passes a newly built filtered list each time, and the adapter copies it into its own
        // list.
        adapter?.updateAchievements(filteredAchievements)
    }

    /**
     * Drops the binding and adapter so the fragment keeps no reference to the destroyed view, then
     * empties the list. onViewCreated reloads the list if the view is created again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        adapter = null
        achievements.clear()
    }

    /**
     * progress and total drive both the row's progress bar and the split between in-progress and
     * not-started. unlockedDate is shown only for unlocked items.
     */
    data class AchievementData(
        val id: String,
        val title: String,
        val description: String,
        val icon: String,
        val progress: Int,
        val total: Int,
        val unlocked: Boolean,
        val points: Int,
        val unlockedDate: String
    )
}
