/*
 * Frame layout that makes its first child fill the padded height exactly. It zeroes the child's
 * height before the normal measure pass, then remeasures the child at the frame's measured height
 * minus padding, keeping the width the child was just given.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class ContentProgressLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val content = getChildAt(0)
        content.layoutParams.height = 0
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val availableHeight = (measuredHeight - paddingTop - paddingBottom).coerceAtLeast(0)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(content.measuredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY)
        )
    }
}
