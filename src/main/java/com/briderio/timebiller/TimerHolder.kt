/*
 * Binds one timer card in the timer list, turning a TimerData into the formatted time, client and
 * project text, state icons and button visibility. Clicks on the card and on its five buttons go
 * to optional callbacks along with the holder's adapter position, which the caller uses to find
 * the timer. The button panel shows only for the selected row. A paused timer may show its break
 * time in dark red, depending on the configured break style.
 */
package com.briderio.timebiller

import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.briderio.utility.getThemeColour
import com.briderio.utility.loadDrawable
import com.briderio.utility.setTintCompat

class TimerHolder(
    v: View,
    private val listener: ((TimerButton, Int) -> Unit)?,
    private val clickedListener: ((View, Int) -> Unit)? ) : RecyclerView.ViewHolder( v )
    {

        /**
         * The root of the row layout must be a CardView, or this cast throws when the holder is
         * created.
         */
        private val itemLayout : CardView = v as CardView
        private val timerImage : ImageView = v.findViewById(R.id.timerImage)
        private val timeView : TextView = v.findViewById(R.id.timerValue)
        private val clientView : TextView = v.findViewById(R.id.client)
        private val projectView: TextView = v.findViewById(R.id.project)
        private val recordBtn : ImageButton = v.findViewById(R.id.startBtn)
        private val editNoteBtn : ImageButton = v.findViewById(R.id.editNote)
        private val editBtn : ImageButton = v.findViewById(R.id.modifyTimer)
        private val doneBtn : ImageButton = v.findViewById(R.id.complete)
        private val cancelBtn : ImageButton = v.findViewById(R.id.cancel)
        private val buttonPanel : LinearLayout = v.findViewById(R.id.buttonPanel)

        init {
            // adapterPosition is read when the click happens, so the callback gets the row's
            // current position, which can be RecyclerView.NO_POSITION if the holder is no longer
            // bound.
            itemLayout.setOnClickListener { clickedListener?.invoke(it, adapterPosition) }
            recordBtn.setOnClickListener { listener?.invoke(TimerButton.RECORD, adapterPosition) }
            editNoteBtn.setOnClickListener { listener?.invoke(TimerButton.EDITNOTE, adapterPosition) }
            editBtn.setOnClickListener { listener?.invoke(TimerButton.EDITTIMER, adapterPosition) }
            doneBtn.setOnClickListener { listener?.invoke(TimerButton.COMPLETETIMER, adapterPosition) }
            cancelBtn.setOnClickListener { listener?.invoke(TimerButton.CANCELTIMER, adapterPosition) }
        }

        /**
         * Called on every bind, and each branch sets both text and visibility so a recycled view
         * keeps nothing from the timer it showed before.
         */
        fun bindViews( timer: TimerData, isSelected: Boolean ) {
            buttonPanel.visibility = if (isSelected) {
                View.VISIBLE
            } else {
                View.GONE
            }

            setTimerIcon(timer)

            val timerState = timer.state
            val config = Configs(itemLayout.context)
            if ( timerState != TimerState.UNUSED ) {
                var duration = timer.duration
                // With BreakTimeStyle.COUNT, a paused timer shows its accumulated break time, in the
                // break colour, instead of its work duration.
                val isBreakMode = config.breakTimeOption == BreakTimeStyle.COUNT
                if ( timer.state == TimerState.PAUSED && isBreakMode ) {
                    duration = timer.breakTime
                }
                // Splits seconds into hours, minutes and seconds, so 3725 shows as 01:02:05. Hours
                // do not wrap, so 90000 shows as 25:00:00.
                setTimerDisplay(
                    timeView,
                    String.format(
                        "%02d:%02d:%02d",
                        duration / 3600,
                        (duration / 60) % 60,
                        duration % 60
                    ),
                    timer.state == TimerState.PAUSED && isBreakMode
                )
                clientView.text = timer.clientName
                // A blank or null project name hides the project line entirely.
                if (timer.projectName.isNullOrBlank()) {
                    projectView.text = ""
                    projectView.visibility = View.GONE
                } else {
                    projectView.text = timer.projectName
                    projectView.visibility = View.VISIBLE
                }
            } else {
                setTimerDisplay(timeView, "00:00:00", false)
                clientView.text = ""
                projectView.text = ""
                projectView.visibility = View.GONE
            }

            // These four buttons are hidden for an UNUSED slot, while the record button stays
            // visible in every state.
            editNoteBtn.visibility = if (timerState == TimerState.UNUSED)  {
                View.GONE
            } else {
                View.VISIBLE
            }

            editBtn.visibility = if (timerState == TimerState.UNUSED)  {
                View.GONE
            } else {
                View.VISIBLE
            }

            doneBtn.visibility = if (timerState == TimerState.UNUSED)  {
                View.GONE
            } else {
                View.VISIBLE
            }

            cancelBtn.visibility = if (timerState == TimerState.UNUSED)  {
                View.GONE
            } else {
                View.VISIBLE
            }

            // A RUNNING timer's record button becomes a pause icon tinted with the theme's
            // colorOnSurface, and every other state shows the record icon.
            when (timerState) {
                TimerState.RUNNING -> {
                    val pauseIcon = itemLayout.context.loadDrawable(R.drawable.ic_pause)
                    recordBtn.setImageDrawable(pauseIcon.setTintCompat(itemLayout.context.getThemeColour( R.attr.colorOnSurface )))
                }
                else -> {
                    recordBtn.setImageResource(R.drawable.ic_record)
                }
            }
        }

        /**
         * STOPPED and UNUSED share the plain timer image.
         */
        private fun setTimerIcon( timer: TimerData ) {
            when (timer.state) {
                TimerState.RUNNING -> timerImage.setImageResource(R.drawable.timerrecord)
                TimerState.PAUSED -> timerImage.setImageResource(R.drawable.timerpause)
                else -> timerImage.setImageResource(R.drawable.timer)
            }
        }

        private fun setTimerDisplay( ctrl: TextView, text: String, breakTime: Boolean )
        {
            val iconColor: Int = itemLayout.context.getThemeColour(R.attr.colorOnBackground)
            // Break time is drawn in dark red; otherwise the text uses the theme's
            // colorOnBackground.
            ctrl.setTextColor( if ( breakTime ) Color.rgb(139,0,0) else iconColor )
            ctrl.text = text
        }
    }
