/*
 * Menu list adapter that shows each label from a string array with the matching icon from a
 * parallel resource array, both looked up by position.
 */
package com.briderio.timebiller

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.briderio.utility.setTintCompat

class IconMenuArrayAdapter(context: Context, itemsRes: Int, iconsRes: Int) :
    ArrayAdapter<CharSequence?>(context, android.R.layout.select_dialog_item,
        context.resources.getTextArray(itemsRes)
    ) {
    private val images: MutableList<Int>

    init {
        images = ArrayList()
        // Icon ids are read once up front and the TypedArray is then recycled; an entry without a
        // resource gives -1.
        val iconArray = context.resources.obtainTypedArray(iconsRes)
        for (i in 0 until iconArray.length()) {
            images.add(iconArray.getResourceId(i, -1))
        }
        iconArray.recycle()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        val tv = v.findViewById<TextView>(android.R.id.text1)
        // The getDrawable overload is chosen by API level; the newer one takes a null theme.
        val d = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1)
            context.resources.getDrawable(images[position], null)
        else
            context.resources.getDrawable(images[position])
        // Puts the accent-tinted icon at the start side, which follows the layout direction.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
            d.setTintCompat(context.resources.getColor(R.color.colorAccent)),
            null, null, null
        )
        // Converts 12 dp to pixels for the current density, so density 2.0 gives 24 px.
        tv.compoundDrawablePadding =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f, context.resources.displayMetrics
            ).toInt()
        return v
    }
}
