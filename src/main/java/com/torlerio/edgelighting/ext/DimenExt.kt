/*
 * Converts dp to pixels using the system display metrics, not a Context's.
 */
package com.torlerio.edgelighting.ext

import android.content.res.Resources
import android.util.TypedValue

val Float.dp: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this,
        Resources.getSystem().displayMetrics
    )

val Int.dp: Float
    get() = this.toFloat().dp

/**
 * toInt truncates: 1.3 dp at density 2.0 gives 2.6 px, then 2.
 */
val Float.dpi: Int
    get() = this.dp.toInt()

val Int.dpi: Int
    get() = this.dp.toInt()
