/*
 * Wraps each outgoing gRPC call in a call built by the provider's factory, and keeps the channel's
 * own call when the factory returns null or throws. The plain call is created first and passed
 * into the holder, so any wrapper delegates to it. Failures are reported to the core and logged
 * rather than rethrown.
 */
package ai.belmetor.library.grpc

import ai.belmetor.library.core.BelmetorCore
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.MethodDescriptor
import app.provider.ClientCallHolder
import app.provider.GrpcInterceptionProvider

class BelmetorGrpcInterceptor : ClientInterceptor {
    override fun <ReqT : Any?, RespT : Any?> interceptCall(
        method: MethodDescriptor<ReqT, RespT>?,
        callOptions: CallOptions?,
        channel: Channel
    ): ClientCall<ReqT, RespT> {
        // Created before interception because it serves both as the wrapper's delegate and as the
        // fallback return value.
        var call: ClientCall<ReqT, RespT> = channel.newCall(method, callOptions)
        // Falls back to the plain call when no intercepted call can be created
        runCatching {
            val clientCall = GrpcInterceptionProvider.instance.createFactory().create(
                ClientCallHolder(call, method, channel)
            ) as ClientCall<ReqT, RespT>?
            if (clientCall != null) {
                call = clientCall
            }
        }.onFailure { throwable ->
            val errorToReport = null.constructErrorMessage(throwable)

            BelmetorCore.reportError(
                throwable,
                errorToReport
            )

            BelmetorSDKLogger.e("BELMETOR-GRPC", errorToReport, throwable)
        }
        return call
    }
}
