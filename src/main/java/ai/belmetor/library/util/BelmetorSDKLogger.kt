package ai.belmetor.library.util

import java.util.logging.Level
import java.util.logging.Logger

/**
 * The SDK's log, written through java.util.logging under the caller's tag.
 */
object BelmetorSDKLogger {
    fun e(tag: String, message: String, throwable: Throwable?) {
        Logger.getLogger(tag).log(Level.SEVERE, message, throwable)
    }
}
