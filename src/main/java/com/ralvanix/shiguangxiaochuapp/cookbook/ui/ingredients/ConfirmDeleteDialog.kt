/*
 * Asks the user to confirm deleting one ingredient. The name comes from arguments set by
 * newInstance, so it survives recreation. Confirm runs the listener and then dismisses; Cancel
 * only dismisses.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.ingredients

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralvanix.shiguangxiaochuapp.R

/**
 * 删除确认：显示食材名称，确认后调用回调
 */
class ConfirmDeleteDialog : DialogFragment() {

    /**
     * Not kept in arguments, so a recreated dialog has no listener until one is set again.
     */
    private var onConfirm: (() -> Unit)? = null

    fun setOnConfirmListener(listener: () -> Unit) {
        onConfirm = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_confirm_delete, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the dialog is built without newInstance, the arguments are null and the template
        // writes "null" as the name.
        view.findViewById<TextView>(R.id.tvMessage).text = "确定删除「${arguments?.getString(ARG_NAME)}」吗？"
        view.findViewById<View>(R.id.btnCancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            // The listener runs before dismiss; with no listener set, Confirm just closes the
            // dialog.
            onConfirm?.invoke()
            dismiss()
        }
    }

    companion object {
        private const val ARG_NAME = "name"

        fun newInstance(name: String) = ConfirmDeleteDialog().apply {
            arguments = Bundle().apply { putString(ARG_NAME, name) }
        }
    }
}
