/*
 * Builds a list whose first row is always a header holding a horizontal screenshot picker,
 * followed either by one row per loaded Item or, when nothing is loaded, by a single placeholder
 * row. Callers push data through submitItems, which replaces the backing list and redraws
 * everything. getItemCount and getItemViewType both depend on whether that list is empty, so the
 * two stay consistent. Because of the header, adapter positions are offset by one from list
 * indexes. The picker's starting index comes from the shared currentPosition in the companion
 * object.
 */
package com.caltevan.theme.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.caltevan.theme.AppUIHelper
import com.caltevan.theme.R
import com.caltevan.theme.dialog.FullSnapDialog
import com.caltevan.theme.model.Item
import com.caltevan.theme.utils.launchPlayStore
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

class ListAdapter(
    val helper: AppUIHelper
) : RecyclerView.Adapter<ListAdapter.Companion.Holder>() {
    private val list = mutableListOf<Item>()
    /**
     * Position 0 is always SECTION. Any other position is NO_DATA when the list is empty, where
     * only position 1 exists, and ITEM otherwise.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) SECTION else {
            if (list.isEmpty()) NO_DATA
            else ITEM
        }
    }

    /**
     * Each view type inflates its own layout into its own holder class. onBindViewHolder tells
     * them apart by holder type, so the placeholder's plain Holder gets no binding at all.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        SECTION -> {
            val view =
                helper.activity.layoutInflater.inflate(R.layout.topper, parent, false)
            TopperHolder(helper, view)
        }
        NO_DATA -> {
            val view =
                helper.activity.layoutInflater.inflate(R.layout.empty, parent, false)
            Holder(view)
        }
        else -> {
            val view =
                helper.activity.layoutInflater.inflate(R.layout.data, parent, false)
            ItemHolder(view)
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (holder) {
            is TopperHolder -> {
                holder.bindData()
            }
            is ItemHolder -> {
                // Subtract one to skip the header row, e.g. adapter position 3 reads list index 2.
                val item = list[position - 1]
                holder.bindData(item)
                holder.itemView.setOnClickListener {
                    // Passes the item's pack value to launchPlayStore on the hosting activity.
                    helper.activity.launchPlayStore(item.pack)
                }
            }
        }
    }

    // The header row comes first; with no items a single placeholder row follows it
    override fun getItemCount() = if (list.isEmpty()) 2 else list.size + 1

    /**
     * Replaces the contents rather than appending to them. helper.onFinishLoading runs only for a
     * non-empty result, while an empty result just clears the list so the placeholder row shows. A
     * full notifyDataSetChanged is used because both the row count and the view types can change.
     */
    fun submitItems(result: List<Item>) {
        if (result.isEmpty()) {
            list.clear()
        } else {
            list.clear()
            list.addAll(result)
            helper.onFinishLoading()
        }
        notifyDataSetChanged()
    }

    companion object {
        const val SECTION = 1
        const val ITEM = 2
        const val NO_DATA = 3
        @JvmStatic
        var currentPosition = 0

        open class Holder (view: View) : RecyclerView.ViewHolder(view)

        class TopperHolder(
            private val helper: AppUIHelper,
            view: View
        ) : Holder(view) {
            private val picker = view.findViewById<DiscreteScrollView>(R.id.picker)

            init {
                // The picker takes 60% of the screen height, e.g. 1920 px gives 1152 px.
                picker.layoutParams.height =
                    (itemView.resources.displayMetrics.heightPixels * .6f).toInt()
                // Tapping a screenshot opens FullSnapDialog with that screenshot's position.
                picker.adapter = SnapAdapter(false, tap = {
                    FullSnapDialog.show(helper, it)
                })
                // Keeps five items laid out beyond the visible area, the same count as
                // SnapAdapter.MAX.
                picker.setOffscreenItems(5)
                // Side items shrink toward 85% around their centre, while the focused item stays
                // at full size.
                picker.setItemTransformer(
                    ScaleTransformer.Builder()
                        .setMaxScale(1f)
                        .setMinScale(0.85f)
                        .setPivotX(Pivot.X.CENTER)
                        .setPivotY(Pivot.Y.CENTER)
                        .build()
                )
                itemView.findViewById<Button>(R.id.btn).setOnClickListener {
                    helper.applyTap()
                }
            }

            /**
             * Refreshes the screenshots and restores the picker to currentPosition.
             */
            fun bindData(){
                picker.adapter?.notifyDataSetChanged()
                picker.scrollToPosition(currentPosition)
            }
        }

        class ItemHolder(view: View) : Holder(view) {
            private val text = view.findViewById<TextView>(R.id.tv_label)
            private val image = view.findViewById<ImageView>(R.id.im_image)
            private val corner: Float

            init {
                val scale = itemView.resources.displayMetrics.density
                // An 8 dp radius converted to pixels, e.g. density 2.75 gives 22 px. It is also
                // reused for the horizontal margins in bindData.
                corner = (8 * scale)
                // The image is the screen width divided by 2.2, and 1.2 times that tall, e.g. 1080
                // px gives 490 by 588 px.
                val imageWidth = itemView.resources.displayMetrics.widthPixels.div(2.2f).toInt()
                val params = image.layoutParams
                params.width = imageWidth
                params.height = imageWidth.times(1.2f).toInt()
            }

            fun bindData(item: Item) {
                val margin = itemView.layoutParams as RecyclerView.LayoutParams
                // adapterPosition counts the header, so the first item sits at odd position 1. Odd
                // rows get the full margin at the start and a third of it at the end, and even
                // rows the reverse, e.g. a 22 px corner gives 22 and 7 px.
                if (adapterPosition % 2 == 0) {
                    margin.setMarginEnd(corner.toInt())
                    margin.setMarginStart(corner.div(3).toInt())
                } else {
                    margin.setMarginEnd(corner.div(3).toInt())
                    margin.setMarginStart(corner.toInt())
                }
                image.context
                    .imageLoader
                    .enqueue(
                        ImageRequest.Builder(image.context)
                            .data(item.cover)
                            .target(image)
                            .transformations(RoundedCornersTransformation(corner,corner,0f,0f))
                            .build()
                    )
                text.text = item.name
            }
        }
    }
}
