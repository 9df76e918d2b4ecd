package ai.belmetor.library.networkinterception

import ai.belmetor.library.internal.servicelocator.Provider

/**
 * Where the library's caller hands in the services gRPC interception uses.
 */
object NetworkInterceptionExternalServiceLocator {
    /**
     * Yields the NetworkInterceptorDelegate; by default there is none and calls are not wrapped.
     */
    @JvmStatic
    var grpcDelegateProvider: Provider = Provider { null }

    @JvmStatic
    val networkLogProcessor: NetworkLogProcessor = NetworkLogProcessor()
}
