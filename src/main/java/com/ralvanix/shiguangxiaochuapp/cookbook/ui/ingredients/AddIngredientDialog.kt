/*
 * Collects a new ingredient's name, amount and shelf days, then sends them through
 * IngredientsRepository. On success it passes the saved ingredient to the listener and closes. The
 * listener lives in a plain field, so whoever shows the dialog sets it; a dialog without one still
 * saves and dismisses.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.ingredients

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.ralvanix.shiguangxiaochuapp.R
import com.ralvanix.shiguangxiaochuapp.cookbook.data.model.UserIngredient
import com.ralvanix.shiguangxiaochuapp.cookbook.di.RepositoryProvider
import kotlinx.coroutines.launch

/**
 * 添加食材：名称、数量、保鲜天数，保存到后端后把新食材交给回调
 */
class AddIngredientDialog : DialogFragment() {

    private var onIngredientAdded: ((UserIngredient) -> Unit)? = null

    fun setIngredientAddedListener(listener: (UserIngredient) -> Unit) {
        onIngredientAdded = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_add_ingredient, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etName = view.findViewById<EditText>(R.id.etName)
        val etAmount = view.findViewById<EditText>(R.id.etAmount)
        val etExpiryDays = view.findViewById<EditText>(R.id.etExpiryDays)
        view.findViewById<View>(R.id.btnCancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            val name = etName.text.toString().trim()
            // A blank name stops here with a toast and no request. The amount may be empty and is
            // sent as is.
            if (name.isEmpty()) {
                Toast.makeText(requireContext(), "请输入食材名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val amount = etAmount.text.toString().trim()
            // Non-numeric or blank text gives null: "7" becomes 7, while "" and "7.5" both become
            // null.
            val expiryDays = etExpiryDays.text.toString().trim().toIntOrNull()
            // The view lifecycle scope cancels the request if the dialog's view is destroyed
            // first, so the callbacks never touch a dead view.
            viewLifecycleOwner.lifecycleScope.launch {
                RepositoryProvider.getIngredientsRepository().addIngredient(name, amount, expiryDays)
                    .onSuccess {
                        onIngredientAdded?.invoke(it)
                        dismiss()
                    }
                    .onFailure {
                        // Shows the failure's own message, falling back to a fixed text when it
                        // has none.
                        Toast.makeText(requireContext(), it.message ?: "添加失败", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    companion object {
        fun newInstance() = AddIngredientDialog()
    }
}
