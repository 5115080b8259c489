// Stand-in for the PostHog SDK at a version no registry serves: the recorder that ComposeSolidFill draws
// into to learn whether a layout paints itself one solid color.
package com.posthog.android.replay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * A [Canvas] of [width] x [height] pixels that draws nothing but follows the calls: it is a solid
 * fill when the last draw that counts is an opaque plain-color rectangle covering the whole area,
 * drawn under translate and scale only, and nothing partial was drawn after it.
 */
class SolidFillRecorder(val width: Int, val height: Int) : Canvas {
    /** The transform (scale, then offset) and the clip in recorder pixels; [exact] is false once either can't be followed. */
    private data class State(
        val scaleX: Float = 1f,
        val scaleY: Float = 1f,
        val dx: Float = 0f,
        val dy: Float = 0f,
        val clip: Rect = Rect(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
        val exact: Boolean = true,
    )

    private var state = State()
    private val saved = ArrayDeque<State>()
    private var solid = false

    fun isSolidFill(): Boolean = solid

    private fun map(left: Float, top: Float, right: Float, bottom: Float): Rect {
        val x1 = left * state.scaleX + state.dx
        val x2 = right * state.scaleX + state.dx
        val y1 = top * state.scaleY + state.dy
        val y2 = bottom * state.scaleY + state.dy
        return Rect(minOf(x1, x2), minOf(y1, y2), maxOf(x1, x2), maxOf(y1, y2))
    }

    private fun fill(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val area = map(left, top, right, bottom).intersect(state.clip)
        val covers = state.exact && area.left <= 0f && area.top <= 0f && area.right >= width && area.bottom >= height
        val plain = paint.style == PaintingStyle.Fill && paint.shader == null && paint.colorFilter == null &&
            paint.color.alpha >= 1f &&
            (paint.blendMode == BlendMode.SrcOver || paint.blendMode == BlendMode.Src)
        solid = covers && plain
    }

    /** Any other drawing leaves part of the area in another color. */
    private fun partial() {
        solid = false
    }

    private fun inexact() {
        state = state.copy(exact = false)
    }

    override fun save() {
        saved.addLast(state)
    }

    override fun restore() {
        saved.removeLastOrNull()?.let { state = it }
    }

    // A layer is blended back with its paint, which this recorder does not follow.
    override fun saveLayer(bounds: Rect, paint: Paint) {
        save()
        inexact()
    }

    override fun translate(dx: Float, dy: Float) {
        state = state.copy(dx = state.dx + dx * state.scaleX, dy = state.dy + dy * state.scaleY)
    }

    override fun scale(sx: Float, sy: Float) {
        state = state.copy(scaleX = state.scaleX * sx, scaleY = state.scaleY * sy)
    }

    override fun rotate(degrees: Float) {
        if (degrees % 360f != 0f) inexact()
    }

    override fun skew(sx: Float, sy: Float) {
        if (sx != 0f || sy != 0f) inexact()
    }

    override fun concat(matrix: Matrix) {
        inexact()
    }

    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) {
        if (clipOp == ClipOp.Intersect) {
            state = state.copy(clip = state.clip.intersect(map(left, top, right, bottom)))
        } else {
            inexact()
        }
    }

    override fun clipPath(path: Path, clipOp: ClipOp) {
        inexact()
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        fill(left, top, right, bottom, paint)
    }

    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint) {
        if (radiusX <= 0f || radiusY <= 0f) fill(left, top, right, bottom, paint) else partial()
    }

    override fun drawLine(p1: Offset, p2: Offset, paint: Paint) = partial()

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) = partial()

    override fun drawCircle(center: Offset, radius: Float, paint: Paint) = partial()

    override fun drawArc(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        startAngle: Float,
        sweepAngle: Float,
        useCenter: Boolean,
        paint: Paint,
    ) = partial()

    override fun drawPath(path: Path, paint: Paint) = partial()

    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) = partial()

    override fun drawImageRect(
        image: ImageBitmap,
        srcOffset: IntOffset,
        srcSize: IntSize,
        dstOffset: IntOffset,
        dstSize: IntSize,
        paint: Paint,
    ) = partial()

    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) = partial()

    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) = partial()

    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) = partial()

    override fun enableZ() {}

    override fun disableZ() {}
}
