package com.ralrivo.karabayani.ui.stats

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.ralrivo.karabayani.R

/**
 * Draws one vertical bar per entry, scaled to the largest count, with the count above each bar
 * and its label below. Each new data set replays a one-second grow-in animation.
 */
class BarChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 28f
        textAlign = Paint.Align.CENTER
    }

    private val bars = mutableListOf<BarData>()
    private var animationProgress = 0f

    data class BarData(
        val count: Int,
        val label: String,
        val color: Int
    )

    fun setData(data: List<BarData>) {
        bars.clear()
        bars.addAll(data)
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

        if (bars.isEmpty()) return

        // The tallest bar fills the space between the count row (top 40px) and the label row
        // (bottom 40px). A largest count of 0 draws flat bars instead of dividing by zero.
        val maxCount = bars.maxOf { it.count }.coerceAtLeast(1)
        val chartTop = 40f
        val chartBottom = height - 40f
        val slotWidth = width.toFloat() / bars.size
        val barWidth = slotWidth * 0.6f

        bars.forEachIndexed { index, bar ->
            val centerX = slotWidth * index + slotWidth / 2f
            val barHeight = animationProgress * (chartBottom - chartTop) * bar.count / maxCount
            val top = chartBottom - barHeight

            // Dessiner la barre
            paint.color = bar.color
            canvas.drawRect(centerX - barWidth / 2f, top, centerX + barWidth / 2f, chartBottom, paint)

            // Valeur au-dessus, libellé en dessous
            canvas.drawText(bar.count.toString(), centerX, top - 10f, textPaint)
            canvas.drawText(bar.label, centerX, height - 10f, textPaint)
        }
    }
}
