package com.example.gimini.utility

import android.graphics.Bitmap

/**
 * Scales the bitmap to the given height, keeping its aspect ratio.
 */
fun Bitmap.resizeByHeight(height: Int): Bitmap {
    val width = this.width * height / this.height
    return Bitmap.createScaledBitmap(this, width, height, true)
}
