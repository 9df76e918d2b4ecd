package ai.belmetor.library.networkinterception.delegate

import ai.belmetor.library.networkinterception.model.NetworkLogModel

/**
 * Implemented by the library's caller and handed in through
 * NetworkInterceptionExternalServiceLocator.grpcDelegateProvider to turn gRPC logging on.
 */
interface NetworkInterceptorDelegate {
    /**
     * Gets a copy of the call's request headers; the entries it returns are added to the headers
     * the call sends, and null adds none.
     */
    fun invalidateRequestHeaders(
        headers: Map<String, String>?,
        logBuilder: NetworkLogModel.Builder,
    ): Map<String, String>?
}
