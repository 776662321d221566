/*
 * Fills one timer row view from a TimerData with its name, the mm:ss time left, a progress fill
 * sized as a share of its parent, the start/pause label, a completion indicator and three click
 * handlers. Bind and rebind both run the same full repaint, so a reused row keeps nothing from the
 * timer it showed before. The buttons handle no action here. Each one passes the row's timer to a
 * callback from the owner, which must bind the row again to show any change.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvanix.shiguangxiaochuapp.R

// ============ 计时器列表绑定器 ============

class CookingTimerBinder(
    private val timers: List<CookingTimerFragment.TimerData>,
    private val onStartPause: (CookingTimerFragment.TimerData) -> Unit,
    private val onReset: (CookingTimerFragment.TimerData) -> Unit,
    private val onDelete: (CookingTimerFragment.TimerData) -> Unit
) {

    fun bindTimerView(itemView: View, timer: CookingTimerFragment.TimerData) {
        populateTimerView(itemView, timer)
    }

    fun rebindTimerView(itemView: View, timer: CookingTimerFragment.TimerData) {
        populateTimerView(itemView, timer)
    }

    fun populateTimerView(itemView: View, timer: CookingTimerFragment.TimerData) {
        val timerName = itemView.findViewById<TextView>(R.id.timer_name)
        val timerDisplay = itemView.findViewById<TextView>(R.id.timer_display)
        val progressFill = itemView.findViewById<View>(R.id.progress_fill)
        val btnStartPause = itemView.findViewById<android.widget.LinearLayout>(R.id.btn_start_pause)
        val btnIcon = itemView.findViewById<TextView>(R.id.btn_icon)
        val btnText = itemView.findViewById<TextView>(R.id.btn_text)
        val btnReset = itemView.findViewById<android.widget.LinearLayout>(R.id.btn_reset)
        val btnDelete = itemView.findViewById<TextView>(R.id.btn_delete)
        val completeIndicator = itemView.findViewById<android.widget.LinearLayout>(R.id.complete_indicator)

        // 设置计时器名称
        timerName.text = timer.name

        // 设置显示时间
        val minutes = timer.remainingSeconds / 60
        // Splits the time into whole minutes and leftover seconds. For example, 125 remaining
        // seconds gives 2 and 5, which the zero-padded format shows as 02:05.
        val secs = timer.remainingSeconds % 60
        timerDisplay.text = String.format("%02d:%02d", minutes, secs)

        if (timer.remainingSeconds <= 0) {
            timerDisplay.setTextColor(itemView.context.getColor(R.color.accent))
        } else {
            timerDisplay.setTextColor(itemView.context.getColor(R.color.accent))
        }

        // 进度条
        val progress = if (timer.totalSeconds > 0) {
            ((timer.totalSeconds - timer.remainingSeconds).toFloat() / timer.totalSeconds * 100).toInt()
        } else 0

        // Progress is the elapsed share as a whole percent, and it is 0 when the total is 0 so
        // nothing is divided by zero. For example, a total of 300 with 120 remaining gives 60. The
        // width is set inside post so the container's width is read after layout, when it is no
        // longer 0. A 200 px container at 60 percent gets a 120 px fill.
        val container = progressFill.parent as? ViewGroup
        container?.let {
            progressFill.post {
                val maxWidth = it.width
                val fillWidth = (maxWidth * progress / 100)
                val params = progressFill.layoutParams
                params.width = fillWidth
                progressFill.layoutParams = params
            }
        }

        // 开始/暂停按钮
        if (timer.isRunning) {
            btnIcon.text = "⏸"
            btnText.text = "暂停"
        } else {
            btnIcon.text = "▶"
            btnText.text = "开始"
        }

        // 完成指示
        if (timer.remainingSeconds == 0) {
            completeIndicator.visibility = View.VISIBLE
        } else {
            completeIndicator.visibility = View.GONE
        }

        // 事件绑定
        btnStartPause.setOnClickListener { onStartPause(timer) }
        // setOnClickListener replaces any earlier listener, so after a rebind each button reports
        // the timer now shown.
        btnReset.setOnClickListener { onReset(timer) }
        btnDelete.setOnClickListener { onDelete(timer) }
    }
}
