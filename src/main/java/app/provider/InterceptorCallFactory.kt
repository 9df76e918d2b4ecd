/*
 * Builds a logging wrapper around a gRPC call only when the provider supplies a network
 * interceptor delegate; otherwise it returns null, so the caller keeps the plain call. The wrapper
 * receives the holder's call and a logger that combines that delegate, the provider's log
 * processor, the method and the channel.
 */
package app.provider

import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import app.grpc.GrpcCallLogger
import app.grpc.LoggingClientCall
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.MethodDescriptor

class InterceptorCallFactory(private val delegateProvider: Provider) :
    ParameterizedFactory<ClientCallHolder, ClientCall<*, *>?> {
    override fun create(type: ClientCallHolder): ClientCall<*, *>? {
        // Looked up on every create call; a null result means no wrapper is built.
        val networkInterceptorDelegate = delegateProvider.invoke() as NetworkInterceptorDelegate?

        return networkInterceptorDelegate?.let {
            LoggingClientCall(
                type.clientDelegate as ClientCall<Any?, Any?>, createCallLogger(
                    networkInterceptorDelegate, type.method, type.channel
                )
            )
        }
    }

    private fun createCallLogger(
        delegate: NetworkInterceptorDelegate,
        method: MethodDescriptor<*, *>?,
        channel: Channel
    ): GrpcCallLogger {
        return GrpcCallLogger(
            delegate,
            GrpcInterceptionProvider.instance.getNetworkLogProcessor(),
            method as MethodDescriptor<Any?, Any?>?,
            channel
        )
    }
}
