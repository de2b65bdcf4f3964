/*
 * Draws an animated pie chart with percentage labels on its wedges and a color legend. setData
 * replaces the slices and starts a one-second animator that grows every wedge from zero to its
 * full share, redrawing on each frame. onSizeChanged computes the centered square bounds that
 * onDraw uses, so arcs are placed correctly only after a size is known. onDraw lays the slices
 * clockwise from the top, labels the wide ones and then stacks the legend above the bottom-left
 * corner.
 */
package com.ralrivo.karabayani.ui.stats

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.ralrivo.karabayani.R

class PieChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 32f
        textAlign = Paint.Align.CENTER
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 28f
        textAlign = Paint.Align.LEFT
    }
    
    private val slices = mutableListOf<PieSlice>()
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    private val rectF = RectF()
    /**
     * Fraction from 0 to 1 that scales every sweep at once, so the pie fills proportionally while
     * the animation runs.
     */
    private var animationProgress = 0f
    private var isAnimating = false
    
    data class PieSlice(
        val value: Float,
        val color: Int,
        val label: String
    )
    
    /**
     * addAll copies the element references into slices, so later changes to the caller's list do
     * not reach the chart; each call restarts the animation from zero.
     */
    fun setData(data: List<PieSlice>) {
        slices.clear()
        slices.addAll(data)
        animateChart()
    }
    
    private fun animateChart() {
        isAnimating = true
        animationProgress = 0f
        
        // Each animator frame stores the new fraction and invalidates the view, which triggers
        // onDraw.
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
        
        // Diameter is 60% of the shorter side; for a 1000x800 view the size is 480, the radius 240
        // and the rect spans 260..740 by 160..640.
        val size = minOf(w, h) * 0.6f
        centerX = w / 2f
        centerY = h / 2f
        radius = size / 2f
        
        rectF.set(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius
        )
        
        // Ajuster la couleur du texte selon le thème
        labelPaint.color = context.getColor(R.color.text_primary)
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        if (slices.isEmpty()) return
        
        val total = slices.sumOf { it.value.toDouble() }.toFloat()
        // An all-zero total would make every share a division by zero, so nothing is drawn.
        if (total == 0f) return
        
        // In Canvas, -90 degrees is twelve o'clock and angles grow clockwise.
        var startAngle = -90f
        
        slices.forEach { slice ->
            val sweepAngle = animationProgress * ((slice.value / total) * 360f)
            
            // Dessiner la part du camembert
            paint.color = slice.color
            // With useCenter true the arc is closed through the center, which draws a wedge.
            canvas.drawArc(rectF, startAngle, sweepAngle, true, paint)
            
            // Dessiner le pourcentage au centre de la part
            if (sweepAngle > 20) {
                // Labels appear only once the current sweep passes 20 degrees, so they show up as
                // wedges grow; a 5% slice (18 degrees) never gets one.
                val midAngle = Math.toRadians((startAngle + (sweepAngle / 2)).toDouble())
                // The label sits on the wedge's bisector at 60% of the radius.
                val textRadius = radius * 0.6f
                val textX = centerX + (textRadius * Math.cos(midAngle)).toFloat()
                val textY = centerY + (textRadius * Math.sin(midAngle)).toFloat()
                
                // toInt truncates, so a share of 33.3% reads 33 and the labels may not add up to
                // 100.
                val percentage = ((slice.value / total) * 100).toInt()
                // drawText positions text by its baseline; the 10 px offset moves the text down
                // around the anchor point.
                canvas.drawText("$percentage%", textX, textY + 10f, textPaint)
            }
            
            // The start advances by the animated sweep, so the wedges stay contiguous on every
            // frame.
            startAngle += sweepAngle
        }
        
        // Dessiner la légende
        drawLegend(canvas)
    }
    
    private fun drawLegend(canvas: Canvas) {
        val startX = 20f
        // Rows are 40 px apart and stacked upward from the bottom; with 3 slices and a height of
        // 800 they start at 660, 700 and 740.
        var startY = height - 20f - (slices.size * 40f)
        
        slices.forEach { slice ->
            // Carré de couleur
            paint.color = slice.color
            // A 30 px color square; its label is drawn 45 px to the right, on a baseline 22 px
            // below the row top.
            canvas.drawRect(startX, startY, startX + 30f, startY + 30f, paint)
            
            // Texte
            canvas.drawText(slice.label, startX + 45f, startY + 22f, labelPaint)
            
            startY += 40f
        }
    }
}
