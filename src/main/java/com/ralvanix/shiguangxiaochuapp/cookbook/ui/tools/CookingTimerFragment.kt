/*
 * Runs a set of countdown timers on the main thread within one screen. A dialog collects a name
 * and a whole number of minutes. Each timer becomes a TimerData in the timers list plus a card in
 * timersContainer. A self-reposting Runnable takes one second off every running timer each second.
 * The list and the container's children are kept in the same order, so a timer's list index is
 * also its card's child index, and every add, delete and redraw relies on that. Card buttons call
 * back into toggle, reset and delete through CookingTimerBinder, and the device vibrates when a
 * timer reaches zero.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.tools

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.ralvanix.shiguangxiaochuapp.R

class CookingTimerFragment : Fragment() {

    /**
     * Called by the back button; while it is null, because setBackListener was never called,
     * tapping back does nothing.
     */
    private var backListener: (() -> Unit)? = null
    /**
     * Shared by tick, the binder and the dialog handlers; its order must match timersContainer's
     * children.
     */
    private val timers = mutableListOf<TimerData>()
    /**
     * Created in setupViews, so before onViewCreated it is null and the safe calls on it are
     * skipped.
     */
    private var timerBinder: CookingTimerBinder? = null
    /**
     * Tied to the main looper, so ticks run on the UI thread and can touch views and the list
     * without locking.
     */
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroyView can cancel the pending repost.
     */
    private var tickRunnable: Runnable? = null

    fun setBackListener(listener: () -> Unit) {
        backListener = listener
    }

    // Views
    private lateinit var btnBack: View
    private lateinit var btnAddTimer: View
    private lateinit var btnAddFirst: View
    private lateinit var emptyState: View
    private lateinit var timersContainer: LinearLayout
    private lateinit var dialogOverlay: View
    private lateinit var btnCloseDialog: View
    private lateinit var inputTimerName: EditText
    private lateinit var inputTimerMinutes: EditText
    private lateinit var btnCreateTimer: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_cooking_timer, container, false)
    }

    /**
     * Views must be bound before setupViews attaches listeners, and the ticker starts last because
     * tick reads timersContainer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        setupViews()
        startTicker()
    }

    /**
     * Cancelling the callback stops the runnable from reposting itself and updating views of a
     * torn-down layout; clearing the list means no countdown outlives the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        tickRunnable?.let { timerHandler.removeCallbacks(it) }
        tickRunnable = null
        timers.clear()
    }

    private fun bindViews(view: View) {
        btnBack = view.findViewById(R.id.btn_back)
        btnAddTimer = view.findViewById(R.id.btn_add_timer)
        btnAddFirst = view.findViewById(R.id.btn_add_first)
        emptyState = view.findViewById(R.id.empty_state)
        timersContainer = view.findViewById(R.id.timers_container)
        dialogOverlay = view.findViewById(R.id.dialog_overlay)
        btnCloseDialog = view.findViewById(R.id.btn_close_dialog)
        inputTimerName = view.findViewById(R.id.input_timer_name)
        inputTimerMinutes = view.findViewById(R.id.input_timer_minutes)
        btnCreateTimer = view.findViewById(R.id.btn_create_timer)
    }

    private fun setupViews() {
        btnBack.setOnClickListener { backListener?.invoke() }

        btnAddTimer.setOnClickListener {
            showAddDialog()
        }

        btnAddFirst.setOnClickListener {
            showAddDialog()
        }

        dialogOverlay.setOnClickListener { hideDialog() }
        btnCloseDialog.setOnClickListener { hideDialog() }

        btnCreateTimer.setOnClickListener {
            createTimer()
        }

        // Initialize binder
        timerBinder = CookingTimerBinder(
            timers = timers,
            onStartPause = { toggleTimer(it) },
            onReset = { resetTimer(it) },
            onDelete = { deleteTimer(it) }
        )

        // Setup container views
        timersContainer.removeAllViews()
        // Inflates one card per timer already in the list, appended in list order so indices stay
        // aligned.
        timers.forEachIndexed { index, timer ->
            val itemView = layoutInflater.inflate(R.layout.item_timer_card, timersContainer, false)
            timerBinder?.bindTimerView(itemView, timer)
            timersContainer.addView(itemView)
        }

        updateEmptyState()
    }

    /**
     * Inputs are reset on every open, with the minutes prefilled as 10.
     */
    private fun showAddDialog() {
        dialogOverlay.visibility = View.VISIBLE
        inputTimerName.setText("")
        inputTimerMinutes.setText("10")
        inputTimerName.requestFocus()
    }

    private fun hideDialog() {
        dialogOverlay.visibility = View.GONE
    }

    /**
     * On valid input it appends a stopped timer to the list and its card to the end of the
     * container, keeping both at the same index.
     */
    private fun createTimer() {
        val name = inputTimerName.text.toString().trim()
        val minutes = inputTimerMinutes.text.toString().trim()

        when {
            name.isEmpty() -> {
                inputTimerName.error = "请输入计时器名称"
                return
            }
            // Anything but a positive integer fails: "abc" gives null and "0" gives false, neither
            // equals true, while "5" passes.
            minutes.toIntOrNull()?.let { it > 0 } != true -> {
                inputTimerMinutes.error = "请输入有效的时间"
                return
            }
        }

        // For example, "10" gives 600 seconds, used as both the total and the starting remaining
        // time.
        val totalSeconds = minutes.toInt() * 60
        val newTimer = TimerData(
            id = System.currentTimeMillis().toInt(),
            name = name,
            totalSeconds = totalSeconds,
            remainingSeconds = totalSeconds,
            isRunning = false
        )

        timers.add(newTimer)
        val view = layoutInflater.inflate(R.layout.item_timer_card, timersContainer, false)
        timerBinder?.bindTimerView(view, newTimer)
        timersContainer.addView(view)

        updateEmptyState()
        hideDialog()
    }

    private fun toggleTimer(timer: TimerData) {
        // A timer at zero cannot be started again until reset restores its seconds.
        if (timer.remainingSeconds <= 0) return

        timer.isRunning = !timer.isRunning
        // The list index locates the card to redraw; a negative index means the timer is no longer
        // in the list.
        val index = timers.indexOf(timer)
        if (index >= 0) {
            val view = timersContainer.getChildAt(index)
            view?.let {
                timerBinder?.rebindTimerView(it, timer)
            }
        }
    }

    /**
     * Restores the full duration and stops the timer, then redraws its card the same way
     * toggleTimer does.
     */
    private fun resetTimer(timer: TimerData) {
        timer.remainingSeconds = timer.totalSeconds
        timer.isRunning = false
        val index = timers.indexOf(timer)
        if (index >= 0) {
            val view = timersContainer.getChildAt(index)
            view?.let {
                timerBinder?.rebindTimerView(it, timer)
            }
        }
    }

    private fun deleteTimer(timer: TimerData) {
        val index = timers.indexOf(timer)
        if (index >= 0) {
            // Removing at the same index from both the list and the container keeps the remaining
            // pairs aligned.
            timers.removeAt(index)
            timersContainer.removeViewAt(index)
            updateEmptyState()
        }
    }

    /**
     * With no timers the placeholder shows and the header add button hides, since the placeholder
     * has its own add button.
     */
    private fun updateEmptyState() {
        val isEmpty = timers.isEmpty()
        emptyState.visibility = if (isEmpty) View.VISIBLE else View.GONE
        btnAddTimer.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * The first run is posted at once, and each run reposts itself 1000 ms later, until
     * onDestroyView removes the callback.
     */
    private fun startTicker() {
        tickRunnable = object : Runnable {
            override fun run() {
                tick()
                timerHandler.postDelayed(this, 1000)
            }
        }
        timerHandler.post(tickRunnable!!)
    }

    private fun tick() {
        var hasFinishedTimer = false

        // Only running timers with time left change; for example, a 600-second timer reaches 0
        // after 600 ticks, is stopped and sets the vibration flag.
        timers.forEachIndexed { index, timer ->
            if (timer.isRunning && timer.remainingSeconds > 0) {
                timer.remainingSeconds = timer.remainingSeconds - 1

                if (timer.remainingSeconds == 0) {
                    timer.isRunning = false
                    hasFinishedTimer = true
                }

                // Update the specific view
                val view = timersContainer.getChildAt(index)
                view?.let {
                    timerBinder?.rebindTimerView(it, timer)
                }
            }
        }

        // Vibrates at most once per tick, however many timers finished in it.
        if (hasFinishedTimer) {
            vibrate()
        }
    }

    private fun vibrate() {
        // From API 31 (S) the vibrator comes from VibratorManager; older versions use the
        // deprecated vibrator service.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = requireContext()
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        // Gives one 3000 ms pulse; createOneShot takes an amplitude from 1 to 255, here 5, and
        // before API 26 only a duration can be given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(3000, 5)
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(3000)
        }
    }

    /**
     * Timer data class
     */
    data class TimerData(
        val id: Int,
        val name: String,
        val totalSeconds: Int,
        var remainingSeconds: Int,
        var isRunning: Boolean
    )
}
