/*
 * Shows a full-screen, transparent-backed confirmation dialog for account deletion, and only
 * allows the continue action after the agreement checkbox is ticked. The host registers callbacks
 * through the two setters before showing it. One agreed flag is toggled by both the agreement row
 * and the checkbox itself. After each toggle the checkbox is re-synced and the continue button
 * restyled. The confirm and cancel-link clicks invoke their callback, if one is set, and then
 * dismiss; the close and back-to-app buttons only dismiss.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.settings

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.ralvanix.shiguangxiaochuapp.R

/**
 * 设置页-账号设置-注销账号弹窗
 * 全屏透明背景
 */
class DeleteAccountDialog : DialogFragment() {

    /** 用户点击"继续注销"时的回调 */
    private var onConfirm: (() -> Unit)? = null

    /** 用户点击"取消注销申请"链接时的回调 */
    private var onCancel: (() -> Unit)? = null

    /** 协议同意状态 */
    private var agreed = false

    /**
     * Inflated with attachToRoot false because the DialogFragment places the returned view into
     * its dialog itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_delete_account, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Window features must be requested before the dialog's content is set, so this is done
        // right after the base dialog is built; it removes the window title so only the inflated
        // layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // 设置窗口尺寸：全屏，透明背景
        dialog?.window?.apply {
            // Runs each time the dialog starts. MATCH_PARENT in both directions lets the layout
            // cover the screen, and the transparent background replaces the default dialog frame
            // so only the layout's own drawing is visible.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The checkbox and button are brought in line with agreed before listeners are bound; on
        // first show agreed is false, so the box is unchecked and the button gets the disabled
        // look.
        syncAgreeCheckbox(view)
        updateContinueButton(view)
        bindClickListeners(view)
    }

    /**
     * 设置"继续注销"回调
     */
    fun setOnConfirmListener(listener: () -> Unit) {
        onConfirm = listener
    }

    /**
     * 设置"取消注销申请"链接回调
     */
    fun setOnCancelListener(listener: () -> Unit) {
        onCancel = listener
    }

    /**
     * 同步协议复选框状态
     */
    private fun syncAgreeCheckbox(view: View) {
        // agreed is the single source of truth; the checkbox only mirrors it.
        view.findViewById<CheckBox>(R.id.cb_agree).isChecked = agreed
    }

    /**
     * 更新"继续注销"按钮状态
     * 未同意时：不可点击
     * 已同意时：可点击
     */
    fun updateContinueButton(view: View) {
        val btn = view.findViewById<TextView>(R.id.btn_continue)
        // Each branch sets background, text color, clickable and focusable together, so the look
        // and the touch flags change as one.
        if (agreed) {
            btn.setBackgroundResource(R.drawable.bg_button_continue)
            btn.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            btn.isClickable = true
            btn.isFocusable = true
        } else {
            btn.setBackgroundResource(R.drawable.bg_button_disabled)
            btn.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_muted))
            btn.isClickable = false
            btn.isFocusable = false
        }
    }

    /**
     * 绑定所有点击事件
     */
    fun bindClickListeners(view: View) {
        // 关闭按钮：关闭弹窗
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            dismiss()
        }

        // 协议整行点击：切换勾选状态
        view.findViewById<View>(R.id.row_agree).setOnClickListener {
            // Tapping the row flips the flag, copies it into the checkbox and restyles the button,
            // keeping row and checkbox in step.
            agreed = !agreed
            view.findViewById<CheckBox>(R.id.cb_agree).isChecked = agreed
            updateContinueButton(view)
        }

        // 复选框直接点击：切换勾选状态
        view.findViewById<View>(R.id.cb_agree).setOnClickListener {
            // A CheckBox toggles its own checked state before this listener runs, and writing
            // agreed back keeps the two equal: flag false, tap, box shows checked, flag becomes
            // true, box set to true.
            agreed = !agreed
            (it as CheckBox).isChecked = agreed
            updateContinueButton(view)
        }

        // "取消注销申请"链接：回调 + 关闭
        view.findViewById<TextView>(R.id.tv_cancel_notice_link).setOnClickListener {
            // With no callback registered, the link only closes the dialog.
            onCancel?.invoke()
            dismiss()
        }

        // 继续注销按钮：回调 + 关闭
        view.findViewById<View>(R.id.btn_continue).setOnClickListener {
            // setOnClickListener makes the button clickable again even after updateContinueButton
            // turned that off, so this check is what blocks confirm before agreement: with agreed
            // false a tap does nothing and the dialog stays open.
            if (agreed) {
                onConfirm?.invoke()
                dismiss()
            }
        }

        // 返回应用按钮：关闭弹窗
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        // 根布局点击不关闭（消费事件）
        view.setOnClickListener {
            // 消费点击事件，防止穿透
        }
    }
}
