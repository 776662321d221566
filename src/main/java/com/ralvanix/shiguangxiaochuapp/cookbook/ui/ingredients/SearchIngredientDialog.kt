/*
 * Reads a search keyword and hands it to the listener when Search is pressed. Cancel closes the
 * dialog without calling the listener.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.ingredients

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.ralvanix.shiguangxiaochuapp.R

/**
 * 搜索食材：把关键字交给回调（空关键字表示显示全部）
 */
class SearchIngredientDialog : DialogFragment() {

    /**
     * Not kept in arguments, so a recreated dialog has no listener until one is set again.
     */
    private var onSearch: ((String) -> Unit)? = null

    fun setOnSearchListener(listener: (String) -> Unit) {
        onSearch = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_search_ingredient, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etKeyword = view.findViewById<EditText>(R.id.etKeyword)
        view.findViewById<View>(R.id.btnCancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.btnSearch).setOnClickListener {
            // The keyword is trimmed first, so "  egg " is passed as "egg" and input of only
            // spaces as an empty string. The dialog closes whether or not a listener is set.
            onSearch?.invoke(etKeyword.text.toString().trim())
            dismiss()
        }
    }

    companion object {
        fun newInstance() = SearchIngredientDialog()
    }
}
