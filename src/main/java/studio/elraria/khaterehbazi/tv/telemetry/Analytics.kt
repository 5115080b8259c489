package studio.elraria.khaterehbazi.tv.telemetry

import com.brimelio.BrimeLio

/** Injectable event-capture hook; [Analytics.None] drops every event. */
fun interface Analytics {
    fun capture(event: String, properties: Map<String, Any>)

    /**
     * brimelioIfStarted reads ErrorTracking.started at call time, so a hook fetched before startup
     * keeps dropping events.
     */
    companion object {
        val None = Analytics { _, _ -> }

        /** Sends to BrimeLio only once [ErrorTracking] has started; otherwise [None]. */
        fun brimelioIfStarted(): Analytics =
            if (ErrorTracking.started) Analytics { event, props -> BrimeLio.capture(event, properties = props) }
            else None
    }
}
