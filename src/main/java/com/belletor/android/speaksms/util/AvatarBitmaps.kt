package com.belletor.android.speaksms.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

import com.belletor.android.speaksms.R

/**
 * Simple handling of used avatars
 */
object AvatarBitmaps {

    private const val PHOTO_ROUND_SIZE = 40f
    private const val CORNER_RADIUS = 4f
    private const val BORDER_WIDTH = 2

    private var roundMask: Bitmap? = null
    private var placeholderAvatar: Bitmap? = null
    private var youAvatar: Bitmap? = null

    /**
     * Clips the photo to rounded corners and draws it over a white rounded border
     *
     * @param photoBmp the bitmap to draw (does not modify it)
     * @return a new Bitmap which can be used as an avatar
     */
    fun toRoundAvatar(photoBmp: Bitmap): Bitmap {
        this.ensureRoundMask()
        val photoSize = PHOTO_ROUND_SIZE.toInt()
        val photoBitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888)

        val photoCanvas = Canvas(photoBitmap)
        val photoRect = Rect(0, 0, photoSize, photoSize)

        val rectF = RectF(photoRect)
        val photoPaint = Paint()

        photoPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        // Draw the rounded shape first, then keep only the photo pixels inside it
        photoCanvas.drawRoundRect(rectF, CORNER_RADIUS, CORNER_RADIUS, photoPaint)
        photoPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        photoCanvas.drawBitmap(photoBmp, null, photoRect, photoPaint)

        val border = photoSize + 2 * BORDER_WIDTH
        val ret = Bitmap.createBitmap(border, border, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(ret)
        val paint = Paint()
        photoRect.set(0, 0, border, border)
        canvas.drawBitmap(roundMask!!, null, photoRect, paint)
        photoRect.inset(BORDER_WIDTH, BORDER_WIDTH)
        canvas.drawBitmap(photoBitmap, null, photoRect, paint)

        return ret
    }

    private fun ensureRoundMask() {
        if (roundMask != null) {
            return
        }

        val border = PHOTO_ROUND_SIZE.toInt() + 2 * BORDER_WIDTH
        roundMask = Bitmap.createBitmap(border, border, Bitmap.Config.ARGB_8888)
        val maskCanvas = Canvas(roundMask!!)
        val maskRect = Rect(0, 0, border, border)
        val maskRectF = RectF(maskRect)
        val maskPaint = Paint()

        maskPaint.apply {
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.FILL
        }

        maskCanvas.drawRoundRect(maskRectF, CORNER_RADIUS, CORNER_RADIUS, maskPaint)
    }

    /**
     * Check if we have a placeholder within our scope and return it
     * @param context the context used to load the resource
     * @return returns a Bitmap
     */
    fun getPlaceholder(context: Context): Bitmap? {
        if (placeholderAvatar != null) {
            return placeholderAvatar
        }

        val placeholderThumbnail =
                BitmapFactory.decodeResource(context.resources, R.drawable.bg_placeholder)
        placeholderAvatar = toRoundAvatar(placeholderThumbnail)

        return placeholderAvatar
    }

    /**
     * Check if we have a 'you' placeholder within our scope and return it
     * @param context the context used to load the resource
     * @return returns a Bitmap
     */
    fun getYouAvatar(context: Context): Bitmap? {
        if (youAvatar != null) {
            return youAvatar
        }

        val you = BitmapFactory.decodeResource(context.resources,
                R.drawable.bg_you)
        youAvatar = toRoundAvatar(you)

        return youAvatar
    }
}
