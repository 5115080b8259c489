package com.posthog.android.replay

import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

// Compose internals, resolved by name on first use.
private val drawModifierNode by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.node.DrawModifierNode")
}
private val delegatingNode by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.node.DelegatingNode")
}
private val drawModifierNodeDraw by lazy(LazyThreadSafetyMode.NONE) {
    drawModifierNode.getMethod("draw", ContentDrawScope::class.java)
}
private val backwardsCompatNode by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.node.BackwardsCompatNode")
}
private val backwardsCompatNodeElement by lazy(LazyThreadSafetyMode.NONE) {
    backwardsCompatNode.getMethod("getElement")
}
private val drawBehindNode by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.draw.DrawBackgroundModifier")
}
private val layoutNode by lazy(LazyThreadSafetyMode.NONE) {
    Class.forName("androidx.compose.ui.node.LayoutNode")
}
private val layoutNodeLayoutDirection by lazy(LazyThreadSafetyMode.NONE) {
    layoutNode.getMethod("getLayoutDirection")
}
private val layoutNodeDensity by lazy(LazyThreadSafetyMode.NONE) { layoutNode.getMethod("getDensity") }

// Returns whether a Compose layout would paint its whole area with a solid color.
internal fun LayoutInfo.paintsSolidFill(): Boolean {
    val nodeChain = nodeChain() ?: return false
    // Follows child links from head until one returns null.
    val chain = generateSequence(nodeChain.head.invoke(nodeChain.nodes.invoke(this))) { nodeChain.child.invoke(it) }.toList()
    val drawNodes = chain.filter(::draws)
    // A delegating node rules out a solid fill, since only the chain's own nodes are inspected.
    if (chain.any(delegatingNode::isInstance)) return false
    // Only background draw nodes may draw.
    if (!drawNodes.all(drawBehindNode::isInstance)) return false
    // Every modifier must carry no extra and span the full layout size.
    if (getModifierInfo().any { it.extra != null || it.coordinates.size != IntSize(width, height) }) return false
    val recorder = SolidFillRecorder(width, height)

    // Density and direction come from the layout node so the replayed draw matches how it was laid
    // out.
    val density = layoutNodeDensity.invoke(this) as Density
    val layoutDirection = layoutNodeLayoutDirection.invoke(this) as LayoutDirection
    val scope = CanvasDrawScope()
    val size = Size(recorder.width.toFloat(), recorder.height.toFloat())
    // Only the background draw nodes run, into a recorder sized to the layout. The recorder then
    // decides whether the result is a solid fill.
    scope.draw(density, layoutDirection, recorder, size) {
        // One content-suppressing scope is shared by all draw nodes.
        val nested = withoutContent(this)
        for (node in drawNodes) drawModifierNodeDraw.invoke(node, nested)
    }

    return recorder.isSolidFill()
}

private fun draws(node: Any): Boolean = drawModifierNode.isInstance(node) &&
    // Legacy modifiers are wrapped in a BackwardsCompatNode; those count only when the element is a DrawModifier.
    (!backwardsCompatNode.isInstance(node) || backwardsCompatNodeElement.invoke(node) is DrawModifier)

/**
 * A [ContentDrawScope] that delegates to [outer] but ignores the calls declared by [ContentDrawScope],
 * so no content is drawn.
 */
private fun withoutContent(outer: DrawScope): ContentDrawScope = Proxy.newProxyInstance(ContentDrawScope::class.java.classLoader, arrayOf(ContentDrawScope::class.java)) { _, method, args ->
    if (method.declaringClass == ContentDrawScope::class.java) {
        // ContentDrawScope's own calls, such as drawContent, become no-ops, so children aren't
        // drawn into the recorder.
        null
    } else {
        try {
            // Proxy passes null args for zero-argument methods.
            method.invoke(outer, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            // Rethrows the real cause so callers don't see the reflection wrapper.
            throw e.targetException
        }
    }
} as ContentDrawScope
