package ai.belmetor.library.util

/**
 * The SDK's clocks: wall-clock milliseconds for time stamps, monotonic nanoseconds for durations.
 */
object TimeUtils {
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    fun nanoTime(): Long = System.nanoTime()
}
