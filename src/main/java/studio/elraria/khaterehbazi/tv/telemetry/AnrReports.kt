package studio.elraria.khaterehbazi.tv.telemetry

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.core.content.edit
import kotlin.concurrent.thread

/**
 * Turns app-not-responding exits from earlier runs into error reports.
 *
 * The OS keeps each process exit's reason and, for ANRs, a copy of the frozen process's stack
 * traces. Each ANR is reported once (a high-water mark remembers what has been sent) and only when
 * error tracking has started. With no mark stored yet, [toReport] reports nothing and only sets the
 * mark, so exits from before the first run are never sent.
 */
internal object AnrReports {
    private const val PREFS = "kb_telemetry"
    private const val SEEN = "anrSeenAt"
    private const val MAX_TRACE = 256 * 1024

    /**
     * The message carries the OS's exit description; the stack is the main thread's frames from the
     * exit's trace.
     */
    class AppNotResponding(exit: Exit) : Exception(
        "App not responding" + (exit.description?.let { ": $it" } ?: ""),
    ) {
        init {
            stackTrace = mainThreadStack(exit.trace)
        }
    }

    /** Sends whatever ANRs happened since the last one already sent. */
    fun reportPrevious(context: Context) {
        // ApplicationExitInfo and the exit history exist only from API 30 (R); older devices
        // report nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Until tracking has started, neither the history nor the mark is touched, so pending ANRs
        // wait for a later run that does start it.
        if (!ErrorTracking.started) return

        // Reads the exit history off the calling thread.
        thread(name = "kb-anr-reports", isDaemon = true) {
            // If scan throws before the mark is written, the mark is left as it was and the same
            // exits are read again next run.
            runCatching { scan(context) }
        }
    }

    private fun scan(context: Context) {
        val am = context.getSystemService(ActivityManager::class.java) ?: return
        // This covers only the 16 most recent exits of any reason. An ANR followed by 16 other
        // exits is never seen.
        val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, 16)
            .filter { it.reason == ApplicationExitInfo.REASON_ANR }
            .map { Exit(it.timestamp, it.description, runCatching { it.traceInputStream?.bufferedReader()?.use { b -> b.readText().take(MAX_TRACE) } }.getOrNull()) }

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The contains check tells "no mark yet" apart from a stored 0.
        val (fresh, newMark) = toReport(exits, seen = prefs.getLong(SEEN, 0L).takeIf { prefs.contains(SEEN) })
        fresh.forEach { Report.sink(AppNotResponding(it), mapOf("where" to "anr", "anr_at" to it.timestamp)) }
        // The mark is written even when nothing was fresh, so the first run stores it.
        prefs.edit { putLong(SEEN, newMark) }
    }

    /** One ANR exit from the OS history; [trace] is cut to [MAX_TRACE] characters. */
    data class Exit(val timestamp: Long, val description: String?, val trace: String?)

    /**
     * The exits newer than [seen], oldest first, and the new high-water mark. Without a mark yet,
     * nothing is reported and only the mark is set.
     */
    fun toReport(exits: List<Exit>, seen: Long?): Pair<List<Exit>, Long> {
        /**
         * Example: exits at 100 and 300 with seen 200 report [300], and the mark becomes 300. With
         * no exits, the mark stays at seen, or 0 if there is none.
         */
        val newMark = exits.maxOfOrNull { it.timestamp } ?: seen ?: 0L
        if (seen == null) return emptyList<Exit>() to newMark
        /**
         * maxOf keeps the mark from moving back when the history only holds older exits.
         */
        return exits.filter { it.timestamp > seen }.sortedBy { it.timestamp } to maxOf(newMark, seen)
    }

    /** A trace frame line: `at com.example.Foo.bar(Foo.java:42)` — native frames don't match. */
    private val FRAME = Regex("""^at ([\w$.<>]+)\(([^)]*)\)""")

    /**
     * Pulls the main thread's frames out of an ANR trace; other threads are dropped.
     */
    fun mainThreadStack(trace: String?): Array<StackTraceElement> {
        if (trace == null) return emptyArray()
        return trace.lineSequence()
            .dropWhile { !it.startsWith("\"main\"") }
            .drop(1)
            .takeWhile { it.isNotBlank() }
            .mapNotNull { FRAME.find(it.trim()) }
            .map { m ->
                StackTraceElement(
                    m.groupValues[1].substringBeforeLast('.'),
                    m.groupValues[1].substringAfterLast('.'),
                    m.groupValues[2].substringBefore(':').ifEmpty { null },
                    m.groupValues[2].substringAfter(':', "").toIntOrNull() ?: -1,
                )
            }
            .toList()
            .toTypedArray()
    }
}
