// Part of the DiscreteScrollView replacement (see DiscreteScrollView.kt): the point that an item
// is scaled around, as a fraction of its width or height.
package com.yarolegovich.discretescrollview.transform

object Pivot {
    /**
     * Only CENTER exists here; the library also has LEFT and RIGHT, and TOP and BOTTOM for Y.
     */
    enum class X(val fraction: Float) { CENTER(0.5f) }

    enum class Y(val fraction: Float) { CENTER(0.5f) }
}
