/*
 * Shows one time entry from a cursor row as a list item with a selection strip, a status icon in
 * an ImageSwitcher and a multi-line text summary. The base holder takes the row click and
 * long-click lambdas, while the status icon has its own callback that gets the holder's adapter
 * position. bindViews reads the EntryDate, Duration, BreakTime, Project, Task, Phase, Name and
 * StatusID columns. It builds the end time as start plus duration plus break, and shows the time
 * range only when the stored start has its seconds set to 1, the marker that EntryRec.setStartTime
 * writes.
 */
package com.briderio.timebiller

import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView

import com.briderio.utility.BaseClickWithPopupHolder
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Row callbacks get the row view and a position; iconCallback fires only from the status icon.
 */
class EntryHolder(
    v: View,
    val listener: ((View, Int) -> Unit)?,
    val longListener: ((View, Int) -> Boolean)?,
    val iconCallback: (View, Int) -> Unit
) : BaseClickWithPopupHolder(v, listener, longListener) {
    private val textCtrl: TextView = v.findViewById(android.R.id.text1)
    private val statusImg: ImageSwitcher = v.findViewById(R.id.StatusImg)
    private val selectStrip: View = v.findViewById(R.id.selectstrip)

    // Initialize ImageSwitcher with factory, animations, and click listener.
    init {
        // Each view the switcher makes is a centered, wrap-content ImageView; the factory must be
        // set before setImageResource is called.
        statusImg.setFactory {
            val switchView = ImageView(statusImg.context)
            switchView.scaleType = ImageView.ScaleType.CENTER
            switchView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            switchView
        }
        statusImg.inAnimation = AnimationUtils.loadAnimation(statusImg.context, android.R.anim.fade_in)
        statusImg.outAnimation = AnimationUtils.loadAnimation(statusImg.context, android.R.anim.fade_out)
        // adapterPosition is read when the click happens, so it is the row's position at that
        // moment, not at bind time.
        statusImg.setOnClickListener { v -> iconCallback(v, adapterPosition) }
    }

    override fun bindViews(c: Cursor, isSelected: Boolean, isCurrentlySelected: Boolean, selectionMode: Boolean) {
        // INVISIBLE keeps the strip's space, so the row layout does not shift when the selection
        // changes.
        selectStrip.visibility = if (isCurrentlySelected) View.VISIBLE else View.INVISIBLE
        // Selected rows show the gray check in place of the status icon; StatusID is used directly
        // as an index into statusImages.
        if (isSelected)
            statusImg.setImageResource(R.drawable.ic_graycheck)
        else
            statusImg.setImageResource(StatusType.statusImages[c.getInt(c.getColumnIndex("StatusID"))])
        val context = textCtrl.context
        val dateStr = c.getString(c.getColumnIndex("EntryDate"))
        val startTime = DateTime()
        val endTime = DateTime()
        // The pattern has no zone, so EntryDate text is read in the device's default time zone;
        // Locale.US keeps digit parsing fixed.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        try {
            val name = c.getString(c.getColumnIndex("Project"))
            val entryDate = dateFormat.parse(dateStr)
            startTime.timeInMillis = entryDate.time
            endTime.timeInMillis = startTime.timeInMillis
            // End is start plus duration plus break: a 09:00 start with 90 minutes of work and a
            // 15-minute break gives 10:45.
            endTime.addMinutes(c.getInt(c.getColumnIndex("Duration")))
            endTime.addMinutes(c.getInt(c.getColumnIndex("BreakTime")))

            val txt: String
            // A seconds value of 1 marks an explicit start time; other rows show only the date and
            // hours.
            if (startTime.second == 1) {
                val start = DateUtility.formatShortDate(context, startTime.time)
                // Hours come from Duration alone, with the break left out: 90 minutes shows as
                // 1.50h.
                val hrs = c.getInt(c.getColumnIndex("Duration")) / 60.0f
                val startTimeStr = DateUtility.formatTime(context, startTime.time)
                val endTimeStr = DateUtility.formatTime(context, endTime.time)
                val desc = c.getString(c.getColumnIndex("Task"))
                val nonProjectLabel = context.getString(R.string.nonprj) // Non-Project label text

                // A project whose name equals the non-project label is shown as a blank.
                val activityDisplay = if (name.compareTo(nonProjectLabel) != 0)
                    name
                else
                    "" // No Project

                // A non-null Phase follows the project name in parentheses, such as " (Design)".
                val phaseVal = if (!c.isNull(c.getColumnIndex("Phase")))
                    String.format(" (%s)", c.getString(c.getColumnIndex("Phase")))
                else
                    ""
                val client = c.getString(c.getColumnIndex("Name"))
                // Lines: date, hours and time range; task; project and phase; client.
                txt = String.format("%s %.02fh (%s - %s)\n%s\n%s%s\n%s",
                    start, hrs, startTimeStr, endTimeStr, desc, activityDisplay, phaseVal, client)
            } else {
                val start = DateUtility.formatShortDate(context, startTime.time)
                val hrs = c.getInt(c.getColumnIndex("Duration")) / 60.0f
                val desc = c.getString(c.getColumnIndex("Task"))
                val nonProjectLabel = context.getString(R.string.nonprj) // Non-Project label text

                val activityDisplay = if (name.compareTo(nonProjectLabel) != 0)
                    name
                else
                    "" // No Project

                val phaseVal = if (!c.isNull(c.getColumnIndex("Phase")))
                    String.format(" (%s)", c.getString(c.getColumnIndex("Phase")))
                else
                    ""
                val client = c.getString(c.getColumnIndex("Name"))
                txt = String.format("%s %.02fh\n%s\n%s%s\n%s",
                    start, hrs, desc, activityDisplay, phaseVal, client)
            }
            // The text is set only after a successful parse; if parsing fails, the view keeps
            // whatever it showed before.
            textCtrl.text = txt
        } catch (e: ParseException) {
        }
    }
}
