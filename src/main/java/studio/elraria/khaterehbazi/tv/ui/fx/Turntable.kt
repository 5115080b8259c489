package studio.elraria.khaterehbazi.tv.ui.fx

/** A turntable whose rotation rate is ramped toward a target with a quadratic
 *  ease, starting from the current rate. Integrating the rate gives a
 *  continuous angle (no snap).
 */
class Turntable(startAngle: Float = START_ANGLE) {
    var angle = startAngle
        private set

    var rate = 0f            // rotation rate, as a multiple of DEG_PER_SEC
        private set
    private var from = 0f
    private var to = 0f
    private var durationS = 0f
    private var rampTime = 0f

    /** Whether the table is spinning or ramping toward a positive rate. */
    val moving: Boolean get() = rate > 0f || to > 0f

    /** Ramp the rate from its CURRENT value toward [target] over [ms].
     *  ms <= 0 = instant. */
    fun ramp(target: Float, ms: Int) {
        from = rate
        to = target
        durationS = ms / 1000f
        rampTime = 0f
        if (ms <= 0) rate = target
    }

    /** Advance by [dt] seconds: update the rate along the quadratic ease and
     *  rotate the turntable. */
    fun step(dt: Float) {
        if (dt <= 0f) return
        // Clamping to durationS holds the rate at `to` once the ramp ends.
        rampTime = minOf(durationS, rampTime + dt)
        // With a zero duration `left` is 0, so the rate goes straight to `to`.
        val left = 1f - (if (durationS == 0f) 1f else rampTime / durationS)
        val next = from + (to - from) * (1f - left * left)   // quadratic ease toward `to`
        // Using the trapezoid of the old and new rate keeps the angle continuous while the rate
        // changes. Because of `%`, the angle stays within (-360, 360).
        angle = (angle + (rate + next) / 2f * DEG_PER_SEC * dt) % 360f  // integrate with the mean of old and new rate
        rate = next
    }

    companion object {
        /** The wheel's spoke angle at reset/idle. */
        const val START_ANGLE = 24f

        /** Degrees per second at a rate of 1. */
        const val DEG_PER_SEC = 200f
    }
}
