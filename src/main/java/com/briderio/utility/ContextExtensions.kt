package com.briderio.utility

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import androidx.annotation.AttrRes

/**
 * <h1>Extension Functions</h1>
 *
 * Content that extends the Context
 *
 */

fun Context.getThemeColour(@AttrRes attribute: Int): Int {
    val typedValue = TypedValue()
    // With resolveRefs true, references are followed so data holds the final value.
    theme.resolveAttribute(attribute, typedValue, true)
    return typedValue.data
}

/**
 * Returns the resource id the attribute resolves to; for a drawable, data holds no id.
 */
fun Context.getThemeDrawable(@AttrRes attribute: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attribute, typedValue, true)
    return typedValue.resourceId
}

fun Context.loadDrawable(id: Int) : Drawable {
    // Below API 22 the overload without a theme is used, so theme attributes inside the drawable
    // are not resolved there.
    return if (Build.VERSION.SDK_INT < 22)
        resources.getDrawable(id)
    else
        resources.getDrawable(id, theme)
}
