// Stand-in for the SDK's diagnostics, which the full SDK sends to its backend: here events are only
// counted by name in memory, and nothing is sent anywhere.
package ai.belmetor.library.diagnostics

import java.util.concurrent.ConcurrentHashMap

object BelmetorDiagnostics {
    /** How many times each event was logged, by name. */
    val eventCounts: MutableMap<String, Int> = ConcurrentHashMap()

    fun logEvent(name: String) {
        eventCounts.merge(name, 1, Int::plus)
    }
}
