package com.briderio.utility

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Returns a tinted copy, so other users of the same resource keep their colour.
 */
fun Drawable.setTintCompat(color: Int): Drawable {
    val d = DrawableCompat.wrap(mutate())
    DrawableCompat.setTint(d, color)
    return d
}
