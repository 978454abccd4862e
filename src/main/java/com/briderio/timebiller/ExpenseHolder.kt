/*
 * Binds one expense row from a cursor into a list item: a selection strip, a status icon, a date,
 * an amount and a two-line description. The constructor sets up the status ImageSwitcher once, and
 * bindViews then runs for each row and reads every value by column name from
 * ExpenseDisplayColumns. Row taps and long presses go to the base holder, while icon taps go to
 * iconCallback with the holder's adapter position.
 */
package com.briderio.timebiller

import android.database.Cursor
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView

import com.briderio.utility.BaseClickWithPopupHolder
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class ExpenseHolder(v:View, val listener: ((View, Int)-> Unit)?, val longListener: ((View, Int)-> Boolean)?, val iconCallback: (View, Int)->Unit) : BaseClickWithPopupHolder(v, listener, longListener) {
    private val selectStrip = v.findViewById<View>(R.id.selectstrip)
    private val statusImg = v.findViewById<ImageSwitcher>(R.id.StatusImg)
    private val textCtrl = v.findViewById<TextView>(android.R.id.text1)
    private val dateCtrl = v.findViewById<TextView>(R.id.date)
    private val amtCtrl = v.findViewById<TextView>(R.id.Amt)

   init {
       // The switcher needs a factory to create the image views it swaps between, and each one is
       // centered and wraps its content.
       statusImg.setFactory {
           val imageView = ImageView(statusImg.context)
           imageView.scaleType = ImageView.ScaleType.CENTER
           imageView.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
           imageView
       }
       statusImg.inAnimation = AnimationUtils.loadAnimation(statusImg.context, android.R.anim.fade_in)
       statusImg.outAnimation = AnimationUtils.loadAnimation(statusImg.context, android.R.anim.fade_out)
       // adapterPosition is read when the click happens, so the callback gets the row's current
       // position rather than the position at creation.
       statusImg.setOnClickListener {
           iconCallback(it, adapterPosition)
       }
   }
    override fun bindViews(c: Cursor, isSelected: Boolean, isCurrentlySelected: Boolean, selectionMode: Boolean) {
        // INVISIBLE rather than GONE keeps the strip's space, so the row layout does not shift
        // when the selection changes.
        selectStrip.visibility = if (isCurrentlySelected) View.VISIBLE else View.INVISIBLE
        // A selected row shows the gray check in place of its status icon; otherwise StatusID
        // indexes statusImages and must be within its range.
        if (isSelected)
        {
            statusImg.setImageResource(R.drawable.ic_graycheck)
        }
        else {
            statusImg.setImageResource(StatusType.statusImages[c.getInt(c.getColumnIndex(ExpenseDisplayColumns.StatusID.name))])
        }

        val context = textCtrl.context
        val d = c.getString(c.getColumnIndex(ExpenseDisplayColumns.EntryDate.name))
        val sdt = DateTime()
        val s = "yyyy-MM-dd'T'HH:mm:ss"
        // Locale.US keeps the stored timestamp parseable whatever the device locale is.
        val sdf = SimpleDateFormat(s, Locale.US)
        try {
            val entryDate = sdf.parse(d)
            sdt.timeInMillis = entryDate.time
            //now set date control
            dateCtrl.text = DateUtility.formatShortDate(context, sdt.time)
            //figure out total expense amount
            val pattern = "0.00"
            // The amount always has two decimals: with currency "$", a general RateAmt of 12.5
            // shows as "$12.50", and a mileage rate of 0.5 over a distance of 120 shows as
            // "$60.00".
            val df = DecimalFormat(pattern)
            //currency prefix, empty if null
            val ncurIndex = c.getColumnIndex(ExpenseDisplayColumns.Currency.name)
            // Types other than GENERAL and MILEAGE get an empty amount, and a null Currency adds
            // no prefix.
            amtCtrl.text = when(c.getInt(c.getColumnIndex(ExpenseDisplayColumns.ExpenseTypeID.name))) {
                ExpenseRec.GENERAL-> String.format("%s%s",
                        if (c.isNull(ncurIndex)) "" else c.getString(ncurIndex),
                        df.format(c.getDouble(c.getColumnIndex(ExpenseDisplayColumns.RateAmt.name))))
                ExpenseRec.MILEAGE -> String.format("%s%s",
                        if (c.isNull(ncurIndex)) "" else c.getString(ncurIndex),
                        df.format(c.getDouble(c.getColumnIndex(ExpenseDisplayColumns.RateAmt.name)) * c.getInt(c.getColumnIndex(ExpenseDisplayColumns.Distance.name))))
                else -> ""
            }
            //figure out description
            val projectnameIndex = c.getColumnIndex(ExpenseDisplayColumns.Project.name)
            // General rows read "Description (Category)" over "Name (Project)", and mileage rows
            // put the distance where the category would be. A null Category or Project is dropped
            // together with its parentheses.
            textCtrl.text = when (c.getInt(c.getColumnIndex(ExpenseDisplayColumns.ExpenseTypeID.name)))
            {
                ExpenseRec.GENERAL-> String.format("%s%s\n%s%s",
                    c.getString(c.getColumnIndex(ExpenseDisplayColumns.Description.name)),
                        if (c.isNull(c.getColumnIndex(ExpenseDisplayColumns.Category.name))) "" else String.format(" (%s)", c.getString(c.getColumnIndex(ExpenseDisplayColumns.Category.name))),
                    c.getString(c.getColumnIndex(ExpenseDisplayColumns.Name.name)),
                       if (c.isNull(projectnameIndex)) "" else String.format(" (%s)", c.getString(projectnameIndex)))
                ExpenseRec.MILEAGE-> String.format("%s (%d)\n%s%s",
                    c.getString(c.getColumnIndex(ExpenseDisplayColumns.Description.name)),
                    c.getInt(c.getColumnIndex(ExpenseDisplayColumns.Distance.name)),
                    c.getString(c.getColumnIndex(ExpenseDisplayColumns.Name.name)),
                    if (c.isNull(projectnameIndex)) "" else String.format(" (%s)", c.getString(projectnameIndex)))
                else-> ""
            }
        } catch (e: ParseException) {
            // an unparseable date leaves the row's text unchanged
        }
    }
}
