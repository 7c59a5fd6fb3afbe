// Part of the DiscreteScrollView replacement (see DiscreteScrollView.kt): what
// setItemTransformer takes.
package com.yarolegovich.discretescrollview.transform

import android.view.View

interface DiscreteScrollItemTransformer {
    /** position: the item's distance from the centre in item widths, 0 at the centre. */
    fun transformItem(item: View, position: Float)
}
