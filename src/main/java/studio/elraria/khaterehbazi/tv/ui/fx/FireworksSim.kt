package studio.elraria.khaterehbazi.tv.ui.fx

import kotlin.math.PI
import kotlin.math.pow

/** Firework physics + particle pool, without Android dependencies. The drawing
 *  layer reads [sparks]/[width]/[height].
 *
 *  Sparks move in absolute pixels with per-second velocities. Velocities and
 *  gravity are scaled by [height]/720 so the look is resolution-independent
 *  across sizes.
 */
class FireworksSim(
    var width: Float,
    var height: Float,
    private val colors: Int,
    private val random: () -> Double = { Math.random() },
) {
    class Spark(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var life: Float,
        val life0: Float,
        val color: Int,
        val rocket: Boolean,
    )

    val sparks = ArrayList<Spark>()
    private var nextLaunch = 0.3
    private var elapsed = 0.0
    private var stopped = false

    fun stop() { stopped = true }
    val calm: Boolean get() = elapsed >= CALM_AFTER_S
    val done: Boolean get() = stopped && sparks.isEmpty()

    private fun gap(): Double {
        val r = random()
        return if (calm) 4.0 + r * 2.0 else 0.4 + r * 0.4
    }

    fun step(dt: Double) {
        // Physics steps are capped at 0.05 s so a long frame cannot move sparks too far in one
        // jump. The timers use a 1 s cap instead, so pauses still advance time with a bounded
        // catch-up.
        val d = minOf(dt, 0.05).toFloat()
        elapsed += minOf(dt, 1.0)
        if (!stopped) {
            nextLaunch -= minOf(dt, 1.0)
            if (nextLaunch <= 0.0) { launch(); nextLaunch = gap() }
        }
        // Absolute-pixel physics; scale by the current height so sizes stay
        // resolution-independent as the window changes.
        val s = height / 720f
        // DRAG is a per-frame factor at 60 fps, so it is raised to the number of such frames in d.
        // For d = 0.05 that is 0.985^3 ≈ 0.956.
        val drag = (DRAG.toDouble().pow((60f * d).toDouble())).toFloat()
        val born = ArrayList<Spark>()
        val iter = sparks.iterator()
        while (iter.hasNext()) {
            val sp = iter.next()
            sp.life -= d
            // New burst sparks are collected in `born` and appended after the loop, because adding
            // to `sparks` while iterating would break the iterator.
            if (sp.rocket && sp.life <= 0f) { born += burst(sp.x, sp.y) }  // → explode at apex
            val dr = if (sp.rocket) 1f else drag
            sp.vx *= dr
            sp.vy = sp.vy * dr + GRAVITY * s * d * (if (sp.rocket) 0.35f else 1f)
            sp.x += sp.vx * d
            sp.y += sp.vy * d
        }
        sparks.removeAll { it.life <= 0f }
        // Each burst sizes itself against `sparks` before removals and ignores other bursts in
        // `born`, so the cap is enforced again here.
        for (b in born) if (sparks.size < MAX_SPARKS) sparks += b
    }

    private fun r(): Float = random().toFloat()

    private fun launch() {
        val left = r() < 0.5f
        val x = width * (if (left) 0.05f + r() * 0.25f else 0.7f + r() * 0.25f)
        val startY = height
        val apexY = height * (0.08f + r() * 0.26f)   // burst high
        val life = 0.9f + r() * 0.3f
        // Exact ballistics: net upward drop must be (startY - apexY) given life,
        // including this rocket's reduced gravity.
        val rkGrav = GRAVITY * (height / 720f) * 0.35f
        // Example at height 720 with apexY 216 and life 1: rkGrav = 42, so vyInit = -504 - 21 =
        // -525, and 720 - 525 + 42/2 = 216.
        val vyInit = -((startY - apexY) / life) - (rkGrav * life) / 2f
        sparks += Spark(x, startY, vx = (r() - 0.5f) * 40f, vy = vyInit, life, life,
            color = (r() * colors).toInt().coerceIn(0, colors - 1), rocket = true)
    }

    private fun burst(x: Float, y: Float): List<Spark> {
        // When the pool is full, n is zero or negative and the list is empty, so `k / n` is never
        // evaluated.
        val n = minOf(MAX_SPARKS - sparks.size, 60 + (r() * 30).toInt())
        val base = (110f + r() * 80f) * (height / 720f)
        val pc = (r() * colors).toInt().coerceIn(0, colors - 1)
        val ac = (r() * colors).toInt().coerceIn(0, colors - 1)
        return List(n.coerceAtLeast(0)) { k ->
            val ang = (k.toFloat() / n) * 2f * PI.toFloat() + r() * 0.2f
            val spd = base * (0.55f + r() * 0.45f)
            val lf = 1.1f + r() * 0.7f
            Spark(x, y, kotlin.math.cos(ang) * spd, kotlin.math.sin(ang) * spd, lf, lf,
                color = if (k % 4 == 0) ac else pc, rocket = false)
        }
    }

    companion object {
        private const val GRAVITY = 120f   // px/s^2
        private const val DRAG = 0.985f
        const val MAX_SPARKS = 700
        const val CALM_AFTER_S = 30.0
    }
}
