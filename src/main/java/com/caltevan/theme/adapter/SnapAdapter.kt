/*
 * Shows a fixed set of MAX screenshots loaded from the app's assets. A flag given at construction
 * chooses, for the whole adapter, between a full-width holder and a smaller rounded one. Each
 * position maps to an asset file numbered from 1, and tapping a row reports its position through
 * the tap callback. Holders size themselves once in init from the display metrics, and bindData
 * then enqueues an asynchronous Coil request into the snapshot view.
 */
package com.caltevan.theme.adapter

import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.caltevan.theme.R

class SnapAdapter(
    private val fullscreen: Boolean = false,
    private val tap: (position: Int) -> Unit
) : RecyclerView.Adapter<SnapAdapter.Companion.ImageHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        return when {
            // fullscreen is fixed per adapter, so every row uses the same holder kind and viewType
            // is ignored.
            fullscreen -> FullImageHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.snap, parent, false)
            )
            else -> {
                SmallImageHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.snap, parent, false)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        // Positions start at 0 but the asset names start at 1, so position 0 loads
        // snapshot_1.webp.
        holder.bindData("snapshots/snapshot_${position + 1}.webp")
        holder.itemView.setOnClickListener {
            tap(position)
        }
    }

    /**
     * The row count is constant at MAX.
     */
    override fun getItemCount() = MAX

    companion object {
        const val MAX = 5
        /**
         * Extends ListAdapter's Holder; this base binding loads the asset without any
         * transformation.
         */
        open class ImageHolder(itemView: View) : ListAdapter.Companion.Holder(itemView) {
            protected val snapshot: ImageView = itemView.findViewById(R.id.snapshot)
            open fun bindData(path:String){
                // The android_asset file URI lets Coil read the file from the app's assets folder.
                val image = Uri.parse("file:///android_asset/$path")
                snapshot.context.imageLoader
                    .enqueue(
                        ImageRequest.Builder(snapshot.context)
                            .data(image)
                            .target(snapshot)
                            .build()
                    )
            }
        }
        class FullImageHolder(
            itemView: View
        ) : ImageHolder(itemView) {

            init {
                // Width is 95% of the screen and height is 1.638 times that, e.g. 1080 px gives
                // 1026 by 1680 px.
                val snapWidth = itemView.resources.displayMetrics.widthPixels.toDouble().times(.95).toInt()
                val snapHeight = snapWidth.times(1.638f).toInt()
                itemView.layoutParams.width = snapWidth
                // The cast requires the snapshot's parent in R.layout.snap to be a FrameLayout;
                // centring keeps the image in the middle of the row.
                snapshot.layoutParams.apply {
                    (this as FrameLayout.LayoutParams).gravity = Gravity.CENTER
                    width = snapWidth
                    height = snapHeight
                }
            }
        }
        class SmallImageHolder(
            itemView: View
        ) : ImageHolder(itemView) {
            private val corner: Float

            init {
                // Height matches the header picker's 60% of screen height, and width divides it by
                // the same 1.638 ratio, e.g. 1920 px gives 1152 by 703 px.
                val snapHeight = itemView.resources.displayMetrics.heightPixels.toDouble().times(.6).toInt()
                val snapWidth = snapHeight.div(1.638f).toInt()
                val scale = itemView.resources.displayMetrics.density
                // A 10 dp radius in pixels, applied to all four corners in bindData.
                corner = (10 * scale)
                snapshot.layoutParams.apply {
                    (this as FrameLayout.LayoutParams).gravity = Gravity.CENTER
                    width = snapWidth
                    height = snapHeight
                }
            }
            /**
             * Same asset load as the base, plus rounding on every corner.
             */
            override fun bindData(path: String) {
                val image = Uri.parse("file:///android_asset/$path")
                snapshot.context.imageLoader
                    .enqueue(
                        ImageRequest.Builder(snapshot.context)
                            .data(image)
                            .target(snapshot)
                            .transformations(RoundedCornersTransformation(corner))
                            .build()
                    )
            }
        }
    }
}
