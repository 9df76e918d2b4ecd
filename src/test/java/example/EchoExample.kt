/*
 * Shows the setup order an app follows: the server starts first so its port is known, then the
 * delegate provider is set, then an intercepted channel is built, then calls are made and their
 * outcomes and logs are printed.
 */
package example

import ai.belmetor.library.grpc.BelmetorGrpcInterceptor
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import io.grpc.CallOptions
import io.grpc.ManagedChannelBuilder
import io.grpc.StatusRuntimeException
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.ClientCalls
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * Does an app's part: starts an echo server on localhost, installs the interceptor on a channel to
 * it, hands in a delegate that adds one header, sends each argument, and prints the collected logs.
 */
fun main(args: Array<String>) {
    // With no arguments, sends one text that is echoed and two that the server fails with the
    // status they name.
    val texts = args.toList().ifEmpty { listOf("hello", "NOT_FOUND", "FAILED_PRECONDITION") }
    // Port 0 lets the system pick a free port, which server.port reads back below.
    val server = NettyServerBuilder.forAddress(InetSocketAddress("localhost", 0))
        .addService(EchoService.definition())
        .build().start()

    NetworkInterceptionExternalServiceLocator.grpcDelegateProvider = Provider {
        object : NetworkInterceptorDelegate {
            override fun invalidateRequestHeaders(headers: Map<String, String>?, logBuilder: NetworkLogModel.Builder) =
                mapOf("x-example" to "added")
        }
    }
    // Plaintext because the server was started without TLS.
    val channel = ManagedChannelBuilder.forAddress("localhost", server.port).usePlaintext()
        .intercept(BelmetorGrpcInterceptor())
        .build()

    for (text in texts) {
        // A failed status is caught so every text is tried and its outcome printed.
        val outcome =
            try {
                "reply " + ClientCalls.blockingUnaryCall(channel, EchoService.echo, CallOptions.DEFAULT, text)
            } catch (e: StatusRuntimeException) {
                "status " + e.status.code
            }
        println("$text -> $outcome")
    }
    // Each entry prints through the data class toString.
    NetworkInterceptionExternalServiceLocator.networkLogProcessor.networkLogs.forEach(::println)

    // The channel shuts down before the server, each waiting up to 5 seconds.
    channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS)
    server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS)
}
