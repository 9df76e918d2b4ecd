package ai.belmetor.library.factory

/**
 * Creates a result of type R from one parameter of type P.
 */
interface ParameterizedFactory<P, R> {
    fun create(type: P): R
}
