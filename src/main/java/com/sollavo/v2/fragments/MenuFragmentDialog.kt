/*
 * Builds a bottom sheet from a Menu. attachMenu and attachListener store the menu and the
 * receiver, and onCreateView reads both, so they must be set before the view is created. Each
 * visible item becomes a text row with its icon at the start, and tapping a row hands that
 * MenuItem to the listener.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.sollavo.core.utils.Logger

/** Bottom sheet listing the visible items of the menu given by attachMenu; a tap goes to the listener. */
class MenuFragmentDialog : BottomSheetDialogFragment() {
    /**
     * Nullable, so a tap before attachListener is set is ignored rather than failing.
     */
    private var listener: MenuItemListener? = null
    private var menu: Menu? = null

    fun attachListener(listener: MenuItemListener) {
        this.listener = listener
    }

    fun attachMenu(menu: Menu) {
        this.menu = menu
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context)
        list.orientation = LinearLayout.VERTICAL
        // Without a menu the sheet is an empty vertical layout rather than an error.
        val items = menu ?: return list
        for (i in 0 until items.size()) {
            val item = items.getItem(i)
            // Hidden items get no row, so row positions need not match menu indexes.
            if (!item.isVisible) continue
            val row = inflater.inflate(android.R.layout.simple_list_item_1, list, false) as TextView
            row.text = item.title
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null)
            row.setOnClickListener {
                Logger.logD("$TAG: ${item.title} selected")
                listener?.bottomOptionItemSelected(item)
            }
            list.addView(row)
        }
        return list
    }

    companion object {
        private const val TAG = "MenuFragmentDialog"
    }
}
