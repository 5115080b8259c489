package studio.elraria.khaterehbazi.tv.telemetry

import com.posthog.PostHog

/** Injectable event-capture hook; [Analytics.None] drops every event. */
fun interface Analytics {
    fun capture(event: String, properties: Map<String, Any>)

    /**
     * posthogIfStarted reads ErrorTracking.started at call time, so a hook fetched before startup
     * keeps dropping events.
     */
    companion object {
        val None = Analytics { _, _ -> }

        /** Sends to PostHog only once [ErrorTracking] has started; otherwise [None]. */
        fun posthogIfStarted(): Analytics =
            if (ErrorTracking.started) Analytics { event, props -> PostHog.capture(event, properties = props) }
            else None
    }
}
