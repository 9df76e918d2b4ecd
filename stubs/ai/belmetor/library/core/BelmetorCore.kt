// Stand-in for the SDK core's error reporter. The full SDK sends non-fatal SDK errors to its
// backend, which is not part of this library: here each reported error is kept in memory, where a
// caller can read it, and nothing is sent anywhere.
package ai.belmetor.library.core

import java.util.concurrent.CopyOnWriteArrayList

object BelmetorCore {
    /** Every reported error with its message, oldest first. */
    val reportedErrors: MutableList<Pair<Throwable, String>> = CopyOnWriteArrayList()

    fun reportError(throwable: Throwable, message: String) {
        reportedErrors.add(throwable to message)
    }
}
