/*
 * Draws a ring track, a coloured arc for the progress and a filled centre circle, all sized from
 * the view's shorter side. A touch is turned into an angle from straight up and then into a
 * clamped step. Only a change of step reaches the listener, which gets the id it was registered
 * with.
 */
package evbetra.app.speakerlouder90.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A round knob with progress from 1 to 51: the dial turns 5.8 degrees a step from -150 degrees
 * (0 is straight up). Dragging around it sets the progress and tells the listener; setting the
 * progress from code only moves and redraws it.
 */
class AnalogController @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    interface OnProgressChangedListener {
        fun onProgressChanged(progress: Int, id: Int)
    }

    private var listener: OnProgressChangedListener? = null
    private var listenerId = 0
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.DKGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val arc = RectF()

    var progress = MIN_PROGRESS
        set(value) {
            // Values outside the range are clamped: 0 becomes 1 and 60 becomes 51.
            field = value.coerceIn(MIN_PROGRESS, MAX_PROGRESS)
            invalidate()
        }

    fun setSelectedColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setOnProgressChangedListener(listener: OnProgressChangedListener, id: Int) {
        this.listener = listener
        listenerId = id
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For a 240-pixel square the stroke is 20 pixels, and the arc is inset by that much so the
        // stroke stays inside the view.
        val stroke = min(width, height) / 12f
        trackPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        arc.set(stroke, stroke, width - stroke, height - stroke)
        // Canvas angles start at 3 o'clock, the dial's at 12 o'clock.
        canvas.drawArc(arc, START_ANGLE - 90f, MAX_PROGRESS * STEP_ANGLE, false, trackPaint)
        // The track sweeps 51 × 5.8 = 295.8 degrees from canvas angle -240. The progress arc
        // sweeps progress × 5.8 degrees, so even progress 1 shows a 5.8-degree sliver.
        canvas.drawArc(arc, START_ANGLE - 90f, progress * STEP_ANGLE, false, progressPaint)
        // For a 240-pixel square the circle has radius 120 - 50 = 70, which leaves room inside the
        // arc.
        canvas.drawCircle(width / 2f, height / 2f, min(width, height) / 2f - 2.5f * stroke, knobPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Angle from straight up, clockwise, in -180..180 degrees.
                val angle = Math.toDegrees(atan2((event.x - width / 2f).toDouble(),
                    (height / 2f - event.y).toDouble())).toFloat()
                // Straight up gives (0 + 150) / 5.8 = 25.9, which rounds to 26. Points past either
                // end of the dial clamp to 1 or 51.
                val touched = ((angle - START_ANGLE) / STEP_ANGLE).roundToInt().coerceIn(MIN_PROGRESS, MAX_PROGRESS)
                if (touched != progress) {
                    progress = touched
                    listener?.onProgressChanged(progress, listenerId)
                }
                // Down and move events are consumed here; other actions go to the View default.
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private companion object {
        const val MIN_PROGRESS = 1
        const val MAX_PROGRESS = 51
        const val START_ANGLE = -150f
        const val STEP_ANGLE = 5.8f
    }
}
