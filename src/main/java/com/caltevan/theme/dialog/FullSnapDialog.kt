/*
 * Drives a full-screen DiscreteScrollView overlay for choosing a position. init must run first: it
 * sizes the picker to the display and attaches the SnapAdapter, while show only reveals the
 * overlay and scrolls it. Picking an entry hides the overlay, stores its index in
 * ListAdapter.currentPosition and refreshes item 0 of the main adapter.
 */
package com.caltevan.theme.dialog

import android.view.View
import android.widget.FrameLayout
import com.caltevan.theme.AppUIHelper
import com.caltevan.theme.R
import com.caltevan.theme.adapter.ListAdapter
import com.caltevan.theme.adapter.SnapAdapter
import com.yarolegovich.discretescrollview.DiscreteScrollView

object FullSnapDialog {

    fun init(helper: AppUIHelper) {
        val viewGroup = helper.activity.findViewById<FrameLayout>(R.id.dialog_view)
        val picker = helper.activity.findViewById<DiscreteScrollView>(R.id.fullpicker)
        val dim = helper.activity.resources.displayMetrics
        val params = picker.layoutParams
        params.height = dim.heightPixels
        params.width= dim.widthPixels
        picker.adapter = SnapAdapter(true) {
            viewGroup.visibility = View.GONE
            // Positions wrap modulo SnapAdapter.MAX. For example, if MAX were 10, a click at 23
            // stores 3.
            ListAdapter.currentPosition = it % SnapAdapter.MAX
            helper.adapter.notifyItemChanged(0)
        }
        picker.setOffscreenItems(5)
    }

    fun show(helper: AppUIHelper, position: Int = 0) {
        val viewGroup = helper.activity.findViewById<FrameLayout>(R.id.dialog_view)
        viewGroup.visibility = View.VISIBLE
        val picker = helper.activity.findViewById<DiscreteScrollView>(R.id.fullpicker)
        picker.scrollToPosition(position % SnapAdapter.MAX)
        picker.adapter?.notifyDataSetChanged()
    }
}
