/*
 * Shows an exam result as a text label plus a gauge image whose pointer angle comes from the
 * value. `setValue` picks a label format and a fraction for the exam type, clamps the fraction to
 * 0..1, and passes it to `createGauge`. `createGauge` draws the scale bitmap and, unless the gauge
 * is grayed, a pointer rotated by that fraction on top of it.
 */
package com.zalvator.dryeyefollowup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The `context!!` means a null context throws at construction. The widget layout is inflated with
 * this view as its root, so `valueTextView` and `pointerImageView` are found through this view's
 * own `findViewById`.
 */
class ExamsValueIndicator(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context!!, attrs) {
    init {
        ConstraintLayout.inflate(context, R.layout.widget_exam_value_indicator, this)
    }

    /**
     * `value` is the raw reading and `examType` selects the label format and the scale. The label
     * is written directly, and the fraction is only used to rotate the gauge pointer. If the type
     * matches no branch, the label keeps its previous text and the fraction stays 0.
     */
    fun setValue(value: Double, examType: Int) {
        var fractionalValue: Double = 0.0
        var grayed: Boolean = false

        // Only type 10001 accepts a zero as a real reading. For every other type, zero clears the
        // label and draws the gray gauge with no pointer.
        if ((examType != 10001) && (value == 0.0)) {
            findViewById<TextView>(R.id.valueTextView).text = ""
            grayed = true
        } else {
            if (examType == 10001) {
                findViewById<TextView>(R.id.valueTextView).text = "%.0f".format(value)
                // The scale is reversed, so lower values push the pointer further right. For
                // example, value 11 gives (22 - 11) / 22 = 0.5, value 0 gives 1.0, and anything
                // above 22 goes negative and is clamped to 0 below.
                fractionalValue = (22.0 - value) / 22.0
            } else if (PzJsonManager.SBMExamType.TypeDEQ5.type == examType || PzJsonManager.SBMExamType.SBMExamTypeDEQ5.type == examType) {
                findViewById<TextView>(R.id.valueTextView).text = "%.0f".format(value)
                fractionalValue = (22.0 - value) / 22.0
            } else if (PzJsonManager.SBMExamType.TypeTearMeniscus.type == examType || PzJsonManager.SBMExamType.SBMExamTypeTearMeniscusResult.type == examType) {
                findViewById<TextView>(R.id.valueTextView).text = "%.2f\nmm".format(value)
                // Example: 0.165 mm gives 0.165 / 0.33 = 0.5. Readings above 0.33 are clamped to
                // 1.0.
                fractionalValue = value / 0.33
            } else if (PzJsonManager.SBMExamType.TypeInterferometry.type == examType || PzJsonManager.SBMExamType.SBMExamTypeAutoInterferometry.type == examType) {
                // Readings above 100 show the fixed "100+" label and pin the pointer at full
                // scale. Readings up to 100 give value / 100, so 50 nm gives 0.5.
                if (value > 100.0) {
                    findViewById<TextView>(R.id.valueTextView).text = "100+\nnm"
                    fractionalValue = 1.0
                } else {
                    findViewById<TextView>(R.id.valueTextView).text = "%.0f\nnm".format(value)
                    fractionalValue = value / 100
                }
            } else if (PzJsonManager.SBMExamType.TypeNibut.type == examType || PzJsonManager.SBMExamType.SBMExamTypeNibutResult.type == examType) {
                findViewById<TextView>(R.id.valueTextView).text = "%.0f\nsec".format(value)
                // Example: 10 sec gives 10 / 20 = 0.5. Anything from 20 sec upward ends at 1.0
                // after clamping.
                fractionalValue = value / 20.0
            } else if (PzJsonManager.SBMExamType.TypeInterferometry.type == examType || PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type == examType) {
                if (value > 100.0) {
                    findViewById<TextView>(R.id.valueTextView).text = "100+\nnm"
                    fractionalValue = 1.0
                } else {
                    findViewById<TextView>(R.id.valueTextView).text = "%.0f\nnm".format(value)
                    fractionalValue = value / 100
                }
            } else if (PzJsonManager.SBMExamType.TypeEyeBlink.type == examType || PzJsonManager.SBMExamType.SBMExamTypeBlinkRateResult.type == examType) {
                // In the format string, `%%` prints a literal percent sign under the number.
                findViewById<TextView>(R.id.valueTextView).text = "%.0f\n%%".format(value)
                fractionalValue = value / 100
            }
        }

        // Clamping keeps the rotation in `createGauge` inside its ±140 degree sweep.
        if (fractionalValue < 0) {
            fractionalValue = 0.0
        }
        if (fractionalValue > 1.0) {
            fractionalValue = 1.0
        }
        findViewById<ImageView>(R.id.pointerImageView).setImageBitmap(createGauge(fractionalValue, grayed))
    }

    /**
     * Builds a new bitmap the size of the scale image and draws the scale into it. The pointer is
     * drawn over the scale only when `grayed` is false. Both images are decoded from resources on
     * every call.
     */
    private fun createGauge(value: Double, grayed: Boolean): Bitmap {
        val gaugeBackImage = BitmapFactory.decodeResource(getResources(),
            if (!grayed) R.mipmap.gauge_scale else R.mipmap.gauge_scale_gray)
        val gaugeMerge = Bitmap.createBitmap(gaugeBackImage.width, gaugeBackImage.height, gaugeBackImage.config)
        val canvasGauge = Canvas(gaugeMerge)
        canvasGauge.drawBitmap(gaugeBackImage, Matrix(), null)
        if (!grayed) {
            val gaugeBackPointer = BitmapFactory.decodeResource(getResources(), R.mipmap.gauge_pointer)
            val gaugeMatrix = Matrix()
            // The fraction is mapped so that 0.5 is upright. For example, 0 gives -140 degrees,
            // 0.5 gives 0, and 1 gives +140.
            gaugeMatrix.postRotate((value.toFloat() - 0.5f) * 280.0f)
            val gaugeRotatedPointer = Bitmap.createBitmap(gaugeBackPointer, 0, 0,
                gaugeBackPointer.width, gaugeBackPointer.height,
                gaugeMatrix, true)
            // Rotation enlarges the pointer's bounding box. Offsetting by half the size difference
            // keeps the pointer's centre on the scale's centre.
            canvasGauge.drawBitmap(gaugeRotatedPointer, (gaugeBackImage.width - gaugeRotatedPointer.width).toFloat() * 0.5f, (gaugeBackImage.height - gaugeRotatedPointer.height).toFloat() * 0.5f, null)
        }
        return gaugeMerge
    }
}
