package ai.belmetor.library.internal.servicelocator

/**
 * Yields a service when invoked, or null when there is none.
 */
fun interface Provider {
    fun invoke(): Any?
}
