/*
 * Finds the window rectangles of Compose layouts whose modifiers hold a painter that should be
 * masked. Vector, color and brush painters are not masked. collectComposeImageRects walks the
 * layout tree through a children getter found by reflection, skipping layouts that are unmasked or
 * not placed. For each layout, collectPainterRects pairs each modifier with the matching node of
 * the modifier node chain and checks both for Painter fields. The reflected getters and the
 * per-class field lists are cached in plain file-level variables.
 */
package com.posthog.android.replay

import android.graphics.Rect
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

// Reflective accessors to Compose internals, resolved once and cached.
private var layoutNodeChildren: Method? = null
/**
 * After lookup this is still null when the running Compose has no node chain, and
 * nodeChainResolved tells that case apart from one that was never looked up.
 */
private var nodeChainAccess: NodeChainAccess? = null
private var nodeChainResolved = false

// Candidate getter names, tried in order.
private val layoutNodeChildrenNames =
    listOf("getChildren\$ui", "getChildren\$ui_release", "getChildrenInfo")
private val layoutNodeNodesNames = listOf("getNodes\$ui", "getNodes\$ui_release")
private val nodeChainHeadNames = listOf("getHead\$ui", "getHead\$ui_release")
private val modifierNodeChildNames = listOf("getChild\$ui", "getChild\$ui_release")

/**
 * Holds each class's instance Painter fields, inherited ones included, already made accessible.
 */
private val painterFieldCache = HashMap<Class<*>, List<Field>>()

// Whether any Painter field of the target holds a painter that should be masked.
private fun holdsMaskablePainter(target: Any): Boolean {
    for (field in painterFields(target.javaClass)) {
        // One maskable painter is enough, and fields holding null do not count.
        if (shouldMaskPainter(field.get(target) as? Painter)) return true
    }
    return false
}

private fun painterFields(clazz: Class<*>): List<Field> =
    painterFieldCache.getOrPut(clazz) {
        // Walks the class and every superclass, so Painter fields declared in base classes are
        // found too.
        generateSequence(clazz) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter {
                !Modifier.isStatic(it.modifiers) && Painter::class.java.isAssignableFrom(it.type)
            }
            .onEach { it.isAccessible = true }
            .toList()
    }

// Vector and color painters are not masked, and neither are brush painters.
private fun shouldMaskPainter(painter: Painter?): Boolean =
    when (painter) {
        null -> false
        is VectorPainter, is ColorPainter -> false
        else -> painter.javaClass.name != BRUSH_PAINTER_CLASS
    }

/**
 * Appends to rects, and skipping a layout in unmaskedLayouts also skips its whole subtree, because
 * its children are never queued.
 */
internal fun collectComposeImageRects(
    root: LayoutInfo,
    unmaskedLayouts: Set<LayoutInfo>,
    rects: MutableList<Rect>,
) {
    val children = root.childrenMethod()
    val nodeChain = root.nodeChain()
    // Uses an explicit stack instead of recursion, and removeLast makes the walk depth-first.
    val pending = ArrayDeque<LayoutInfo>().apply { addLast(root) }

    while (pending.isNotEmpty()) {
        val layout = pending.removeLast()
        if (layout in unmaskedLayouts || !layout.isPlaced) continue

        collectPainterRects(layout, nodeChain, rects)

        for (child in children.invoke(layout) as List<*>) {
            (child as? LayoutInfo)?.let(pending::addLast)
        }
    }
}

internal fun LayoutInfo.hasChildLayouts(): Boolean = (childrenMethod().invoke(this) as List<*>).isNotEmpty()

/**
 * The chain is resolved from the first layout class that asks, then reused for every later layout.
 */
internal fun LayoutInfo.nodeChain(): NodeChainAccess? {
    if (!nodeChainResolved) {
        nodeChainAccess = javaClass.findNodeChainAccess()
        nodeChainResolved = true
    }
    return nodeChainAccess
}

private fun LayoutInfo.childrenMethod(): Method =
    layoutNodeChildren ?: javaClass.findMethod(layoutNodeChildrenNames).also { layoutNodeChildren = it }

private fun Class<*>.findMethodOrNull(names: List<String>): Method? = names.firstNotNullOfOrNull { name ->
    try {
        getMethod(name)
    } catch (_: NoSuchMethodException) {
        null
    }
}

/**
 * Throws when none of the candidate names exists, naming the class and the names tried.
 */
private fun Class<*>.findMethod(names: List<String>): Method = findMethodOrNull(names) ?: throw NoSuchMethodException("$name has none of $names")

// Pre-Modifier.Node Compose still has no nodes chain, while Modifier.Node Compose must have one.
private fun Class<*>.findNodeChainAccess(): NodeChainAccess? {
    val nodes = findMethodOrNull(layoutNodeNodesNames)
    // A missing nodes getter is accepted only when Modifier.Node does not exist; otherwise this
    // throws instead of returning null.
    if (nodes == null) {
        if (hasModifierNode()) throw NoSuchMethodException("$name has none of $layoutNodeNodesNames")
        return null
    }
    // Each getter is looked up on the return type of the previous one: first the nodes chain, then
    // its head, then a node's child.
    val head = nodes.returnType.findMethod(nodeChainHeadNames)
    val child = head.returnType.findMethod(modifierNodeChildNames)
    return NodeChainAccess(nodes, head, child)
}

private fun hasModifierNode(): Boolean = try {
    Class.forName("androidx.compose.ui.Modifier\$Node")
    true
} catch (_: ClassNotFoundException) {
    false
}

private fun collectPainterRects(
    layout: LayoutInfo,
    nodeChain: NodeChainAccess?,
    out: MutableList<Rect>,
) {
    // Starts at the chain head, and the node moves forward one step per modifier info, so each
    // node is paired with the modifier at the same position.
    var node = nodeChain?.head?.invoke(nodeChain.nodes.invoke(layout))
    for (modifierInfo in layout.getModifierInfo()) {
        // When there is a chain, running out of nodes before modifiers breaks that pairing, so it
        // throws.
        if (nodeChain != null && node == null) {
            throw IllegalStateException("Compose modifier node chain is shorter than its modifiers")
        }

        val maskable =
            holdsMaskablePainter(modifierInfo.modifier) || (node != null && holdsMaskablePainter(node))
        if (maskable) {
            val coordinates = modifierInfo.coordinates
            if (coordinates.isAttached) {
                val bounds = coordinates.boundsInWindow()
                // Bounds with zero width or height add nothing. For example, bounds 10.7, 20.2 to
                // 50.9, 60.0 become Rect(10, 20, 50, 60), because toInt truncates.
                if (bounds.width > 0 && bounds.height > 0) {
                    out += Rect(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
                }
            }
        }

        // Without a chain the node stays null, and only the modifiers themselves are checked.
        node = if (node != null && nodeChain?.child != null) nodeChain.child.invoke(node) else null
    }
}

/**
 * This class is matched by its name, not by an is check.
 */
private const val BRUSH_PAINTER_CLASS = "androidx.compose.ui.graphics.painter.BrushPainter"

/** The reflective getters for a layout node's modifier nodes: its chain, the chain's head, and each node's child. */
internal class NodeChainAccess(val nodes: Method, val head: Method, val child: Method)
