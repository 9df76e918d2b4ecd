@file:JvmName("GenericExtensions")

package ai.belmetor.library.util.extenstions

/**
 * Builds the message that is reported and logged for a failure: this message, or a default when
 * it is null, followed by the throwable's class and message.
 */
fun String?.constructErrorMessage(throwable: Throwable): String =
    "${this ?: "Something went wrong"}: ${throwable.javaClass.name}: ${throwable.message}"

/**
 * The same message for callers that name the class, as Java callers of a file facade do.
 */
object GenericExtKt {
    @JvmStatic
    fun constructErrorMessage(message: String?, throwable: Throwable): String =
        message.constructErrorMessage(throwable)
}
