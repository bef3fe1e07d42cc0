package com.elvaria.companion.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * A `LinearLayout` that can never measure taller than [maxHeightPx] — even under an unspecified
 * height spec it caps to that max (in AT_MOST). The width spec is passed through unchanged.
 */
internal class MaxHeightLinearLayout(context: Context) : LinearLayout(context) {
    var maxHeightPx: Int = Int.MAX_VALUE

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val isUnspecified = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
        val available = View.MeasureSpec.getSize(heightMeasureSpec)
        // UNSPECIFIED carries no usable size, so only the cap applies. Any spec becomes AT_MOST:
        // EXACTLY 900 with a max of 600 gives AT_MOST 600.
        val capped = if (isUnspecified) maxHeightPx else minOf(available, maxHeightPx)
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(capped, View.MeasureSpec.AT_MOST))
    }
}
