package com.ralrivo.karabayani.ui.stats

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.ralrivo.karabayani.R

/**
 * Draws the points left to right joined by a line, scaled to the largest count, with each count
 * above its point and its label below the chart. Each new data set replays a one-second
 * grow-in animation.
 */
class LineChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 28f
        textAlign = Paint.Align.CENTER
    }

    private val points = mutableListOf<DataPoint>()
    private val path = Path()
    private var animationProgress = 0f

    data class DataPoint(
        val count: Int,
        val label: String
    )

    fun setData(data: List<DataPoint>, color: Int) {
        points.clear()
        points.addAll(data)
        linePaint.color = color
        pointPaint.color = color
        animateChart()
    }

    private fun animateChart() {
        animationProgress = 0f

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            addUpdateListener { animation ->
                animationProgress = animation.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Ajuster la couleur du texte selon le thème
        textPaint.color = context.getColor(R.color.text_primary)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (points.isEmpty()) return

        // Same layout as the bar chart: counts in the top 40px, labels in the bottom 40px. A
        // largest count of 0 keeps every point on the baseline.
        val maxCount = points.maxOf { it.count }.coerceAtLeast(1)
        val chartTop = 40f
        val chartBottom = height - 40f
        val slotWidth = width.toFloat() / points.size

        val positions = points.mapIndexed { index, point ->
            Pair(slotWidth * index + slotWidth / 2f,
                chartBottom - animationProgress * (chartBottom - chartTop) * point.count / maxCount)
        }

        path.reset()
        positions.forEachIndexed { index, (x, y) -> if (index == 0) path.moveTo(x, y) else path.lineTo(x, y) }
        canvas.drawPath(path, linePaint)

        points.forEachIndexed { index, point ->
            val (x, y) = positions[index]

            // Point, valeur au-dessus, libellé du jour en bas
            canvas.drawCircle(x, y, 8f, pointPaint)
            canvas.drawText(point.count.toString(), x, y - 14f, textPaint)
            canvas.drawText(point.label, x, height - 10f, textPaint)
        }
    }
}
