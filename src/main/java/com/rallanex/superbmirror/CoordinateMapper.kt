/*
 * Converts a touch point on the car display into phone screen coordinates of the mirrored image by
 * undoing the uniform scale and the centring offset. Both functions derive the same scale: the
 * smaller of the width and height ratios for FIT, and the larger for FILL. scaleFactor must
 * therefore stay in step with the branches of mapCarToPhone.
 */
package com.rallanex.superbmirror

import android.graphics.PointF
import kotlin.math.max
import kotlin.math.min

object CoordinateMapper {

    /**
     * scale = min veya max(carWidth / phoneWidth, carHeight / phoneHeight)
     *
     * FIT (letterbox):
     *   drawWidth = phoneWidth * scale,  offsetX = (carWidth - drawWidth) / 2
     *   phoneX = (carX - offsetX) / scale
     *
     * FILL (crop):
     *   drawWidth = phoneWidth * scale,  offsetX = (drawWidth - carWidth) / 2
     *   phoneX = (carX + offsetX) / scale
     */
    fun mapCarToPhone(
        carX: Float,
        carY: Float,
        carWidth: Int,
        carHeight: Int,
        phoneWidth: Int,
        phoneHeight: Int,
        fitMode: FitMode
    ): PointF? {
        // Zero or negative sizes would make the ratios divide by zero, so the caller gets null,
        // meaning no mapping.
        if (carWidth <= 0 || carHeight <= 0 || phoneWidth <= 0 || phoneHeight <= 0) {
            return null
        }

        val scaleX = carWidth.toFloat() / phoneWidth.toFloat()
        val scaleY = carHeight.toFloat() / phoneHeight.toFloat()

        val phoneX: Float
        val phoneY: Float

        when (fitMode) {
            FitMode.FIT -> {
                // Worked example: car 1280x720 and phone 1080x2400 give scaleX≈1.185 and
                // scaleY=0.3. FIT takes 0.3, so drawWidth is 324, drawHeight is 720, offsetX is
                // 478 and offsetY is 0.
                val scale = min(scaleX, scaleY)
                val drawWidth = phoneWidth * scale
                val drawHeight = phoneHeight * scale
                val offsetX = (carWidth - drawWidth) / 2f
                val offsetY = (carHeight - drawHeight) / 2f

                // Touches in the bands beside the image map to no phone point; in the example
                // above, carX 100 is below offsetX 478 and returns null. Both edges are inclusive.
                if (carX < offsetX || carX > offsetX + drawWidth ||
                    carY < offsetY || carY > offsetY + drawHeight
                ) {
                    return null
                }

                // Continuing the example, carX 640 gives (640-478)/0.3 = 540, the phone's
                // horizontal middle. carX 802 gives 1080, which the clamp pulls to 1079 so the
                // point stays on screen.
                phoneX = ((carX - offsetX) / scale).coerceIn(0f, (phoneWidth - 1).toFloat())
                phoneY = ((carY - offsetY) / scale).coerceIn(0f, (phoneHeight - 1).toFloat())
            }

            FitMode.FILL -> {
                // FILL scales the image so it covers the car screen. With the example sizes,
                // scale≈1.185, drawHeight≈2844, offsetY≈1062 and offsetX is 0, so the top and
                // bottom are cropped.
                val scale = max(scaleX, scaleY)
                val drawWidth = phoneWidth * scale
                val drawHeight = phoneHeight * scale
                val offsetX = (drawWidth - carWidth) / 2f
                val offsetY = (drawHeight - carHeight) / 2f

                // The offset is added because the cropped part lies before the visible top-left;
                // carY 0 maps to about 1062/1.185 ≈ 896 on the phone. Every car point falls inside
                // the image here, so only the clamp is needed.
                phoneX = ((carX + offsetX) / scale).coerceIn(0f, (phoneWidth - 1).toFloat())
                phoneY = ((carY + offsetY) / scale).coerceIn(0f, (phoneHeight - 1).toFloat())
            }
        }

        return PointF(phoneX, phoneY)
    }

    /** Ölçek faktörü. */
    fun scaleFactor(
        carWidth: Int,
        carHeight: Int,
        phoneWidth: Int,
        phoneHeight: Int,
        fitMode: FitMode
    ): Float {
        if (carWidth <= 0 || carHeight <= 0 || phoneWidth <= 0 || phoneHeight <= 0) {
            // Invalid sizes give a neutral factor of 1 rather than null.
            return 1f
        }
        val scaleX = carWidth.toFloat() / phoneWidth.toFloat()
        val scaleY = carHeight.toFloat() / phoneHeight.toFloat()
        return if (fitMode == FitMode.FIT) min(scaleX, scaleY) else max(scaleX, scaleY)
    }
}
