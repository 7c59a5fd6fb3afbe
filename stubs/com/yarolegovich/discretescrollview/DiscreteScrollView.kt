// A small working replacement for the DiscreteScrollView library, which no reachable registry
// serves, written from the app's calls: a RecyclerView that lays its items in one horizontal row
// and settles with the current item centred.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer

class DiscreteScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    private var offscreenItems = 0
    private var itemWidth = 0
    private var transformer: DiscreteScrollItemTransformer? = null

    private val manager = object : LinearLayoutManager(context, HORIZONTAL, false) {
        // The space beside the centred item counts as padding, so that the first and the last
        // item can be centred too and the snap helper aims at the middle.
        override fun getPaddingLeft() = maxOf(0, (width - itemWidth) / 2)

        override fun getPaddingRight() = getPaddingLeft()

        // Measures one item once (the app's items all have one size), not on every layout pass,
        // where the probe would bind the item again.
        override fun onLayoutChildren(recycler: Recycler, state: State) {
            if (itemWidth == 0 && itemCount > 0 && !state.isPreLayout) {
                val probe = recycler.getViewForPosition(0)
                measureChildWithMargins(probe, 0, 0)
                itemWidth = getDecoratedMeasuredWidth(probe)
                recycler.recycleView(probe)
            }
            super.onLayoutChildren(recycler, state)
        }

        override fun calculateExtraLayoutSpace(state: State, extraLayoutSpace: IntArray) {
            extraLayoutSpace.fill(offscreenItems * itemWidth)
        }
    }

    init {
        layoutManager = manager
        PagerSnapHelper().attachToRecyclerView(this)
    }

    /** Keeps that many items beyond the visible ones laid out. */
    fun setOffscreenItems(items: Int) {
        offscreenItems = items
        requestLayout()
    }

    fun setItemTransformer(transformer: DiscreteScrollItemTransformer) {
        this.transformer = transformer
        requestLayout()
    }

    /** Shows the item at that position in the centre. */
    override fun scrollToPosition(position: Int) {
        manager.scrollToPositionWithOffset(position, 0)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        transformItems()
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        transformItems()
    }

    /** Passes each child its distance from the centre, in item widths. */
    private fun transformItems() {
        val transformer = transformer ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.width > 0) {
                transformer.transformItem(child, (child.left + child.width / 2f - width / 2f) / child.width)
            }
        }
    }
}
