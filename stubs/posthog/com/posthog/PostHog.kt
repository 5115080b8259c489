// Stand-in for the PostHog SDK at a version no registry serves: it captures for real but sends
// nothing. Each event, with the super properties merged in, goes to logcat and to the list
// [PostHog.captured].
package com.posthog

import android.util.Log
import com.posthog.android.PostHogAndroidConfig
import com.posthog.internal.PostHogMemoryPreferences

/** One captured event as it would have been sent. */
data class PostHogEvent(val event: String, val properties: Map<String, Any?>, val timestamp: Long)

object PostHog {
    private const val TAG = "PostHog"
    private const val SUPER_PROPERTIES = "super_properties"

    /** Name of the event that [captureException] and the crash handler capture. */
    const val EXCEPTION_EVENT = "exception"

    private class Session(
        val config: PostHogAndroidConfig,
        val preferences: PostHogMemoryPreferences,
        val context: () -> Map<String, Any?>,
    )

    @Volatile
    private var session: Session? = null
    private var crashHandlerInstalled = false
    private val events = mutableListOf<PostHogEvent>()

    /** Everything captured since the process started, oldest first. */
    val captured: List<PostHogEvent>
        get() = synchronized(events) { events.toList() }

    /**
     * Starts capturing with [config]; [context] gives properties read at each capture (such as the
     * locale). Until this runs, every call is dropped.
     */
    @Synchronized
    internal fun setup(config: PostHogAndroidConfig, context: () -> Map<String, Any?>) {
        // Without cachePreferences the real SDK would persist; this stand-in keeps memory only.
        session = Session(config, config.cachePreferences ?: PostHogMemoryPreferences(), context)
        if (config.errorTrackingConfig.autoCapture && !crashHandlerInstalled) {
            crashHandlerInstalled = true
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                session?.takeIf { it.config.errorTrackingConfig.autoCapture }?.let {
                    runCatching { record(it, EXCEPTION_EVENT, exceptionProperties(it, e, handled = false)) }
                }
                previous?.uncaughtException(thread, e)
            }
        }
    }

    /** Adds a super property, sent with every later event. */
    fun register(key: String, value: Any) {
        val s = session ?: return
        synchronized(s.preferences) {
            s.preferences.setValue(SUPER_PROPERTIES, superProperties(s) + (key to value))
        }
    }

    fun capture(event: String, properties: Map<String, Any?>? = null) {
        val s = session ?: return dropped(event)
        record(s, event, properties.orEmpty())
    }

    fun captureException(throwable: Throwable, properties: Map<String, Any?>? = null) {
        val s = session ?: return dropped(EXCEPTION_EVENT)
        record(s, EXCEPTION_EVENT, exceptionProperties(s, throwable, handled = true) + properties.orEmpty())
    }

    private fun dropped(event: String) {
        Log.d(TAG, "Not set up, dropped $event")
    }

    @Suppress("UNCHECKED_CAST")
    private fun superProperties(s: Session): Map<String, Any> =
        s.preferences.getValue(SUPER_PROPERTIES) as? Map<String, Any> ?: emptyMap()

    /** The event's own properties win over the context and the super properties. */
    private fun record(s: Session, event: String, properties: Map<String, Any?>) {
        val merged = synchronized(s.preferences) { superProperties(s) } + s.context() + properties
        val captured = PostHogEvent(event, merged, System.currentTimeMillis())
        synchronized(events) { events += captured }
        Log.i(TAG, "$event $merged")
    }

    /** The exception and its causes, each with its frames; a frame is in-app under an inAppIncludes package. */
    private fun exceptionProperties(s: Session, throwable: Throwable, handled: Boolean): Map<String, Any?> {
        val includes = s.config.errorTrackingConfig.inAppIncludes.toList()
        // Bounded, so a cyclic cause chain ends.
        val chain = generateSequence(throwable) { it.cause }.take(10).toList()
        return mapOf(
            "exception_handled" to handled,
            "exception_list" to chain.map { e ->
                mapOf(
                    "type" to e.javaClass.name,
                    "message" to e.message,
                    "frames" to e.stackTrace.map { f ->
                        mapOf(
                            "function" to "${f.className}.${f.methodName}",
                            "file" to f.fileName,
                            "line" to f.lineNumber,
                            "in_app" to includes.any { f.className == it || f.className.startsWith("$it.") },
                        )
                    },
                )
            },
        )
    }
}
