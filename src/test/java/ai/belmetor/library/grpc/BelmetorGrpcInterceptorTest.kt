package ai.belmetor.library.grpc

import ai.belmetor.library.core.BelmetorCore
import ai.belmetor.library.diagnostics.BelmetorDiagnostics
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import example.EchoService
import io.grpc.CallOptions
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.inprocess.InProcessChannelBuilder
import io.grpc.inprocess.InProcessServerBuilder
import io.grpc.stub.ClientCalls
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class BelmetorGrpcInterceptorTest {
    private val locator = NetworkInterceptionExternalServiceLocator
    private val logs = locator.networkLogProcessor.networkLogs
    private val addedHeader = Metadata.Key.of("x-added", Metadata.ASCII_STRING_MARSHALLER)
    private val serverHeaders = mutableListOf<Metadata>()
    private lateinit var server: Server
    private lateinit var channel: ManagedChannel

    private val headerDelegate =
        object : NetworkInterceptorDelegate {
            override fun invalidateRequestHeaders(headers: Map<String, String>?, logBuilder: NetworkLogModel.Builder) =
                mapOf("x-added" to "yes")
        }

    private val headerCapture =
        object : ServerInterceptor {
            override fun <ReqT, RespT> interceptCall(
                call: ServerCall<ReqT, RespT>,
                headers: Metadata,
                next: ServerCallHandler<ReqT, RespT>,
            ): ServerCall.Listener<ReqT> {
                serverHeaders.add(headers)
                return next.startCall(call, headers)
            }
        }

    @BeforeEach
    fun setUp() {
        logs.clear()
        BelmetorCore.reportedErrors.clear()
        BelmetorDiagnostics.eventCounts.clear()
        val name = InProcessServerBuilder.generateName()
        server = InProcessServerBuilder.forName(name).directExecutor()
            .addService(ServerInterceptors.intercept(EchoService.definition(), headerCapture))
            .build().start()
        channel = InProcessChannelBuilder.forName(name).directExecutor()
            .intercept(BelmetorGrpcInterceptor())
            .build()
    }

    @AfterEach
    fun tearDown() {
        locator.grpcDelegateProvider = Provider { null }
        channel.shutdownNow()
        server.shutdownNow()
    }

    private fun echo(text: String) = ClientCalls.blockingUnaryCall(channel, EchoService.echo, CallOptions.DEFAULT, text)

    @Test
    fun `a unary call with a delegate is collected as one network log`() {
        locator.grpcDelegateProvider = Provider { headerDelegate }

        assertEquals("hello", echo("hello"))

        val log = logs.single()
        assertEquals("grpc://${channel.authority()}/${EchoService.SERVICE_NAME}", log.url)
        assertEquals("Echo", log.request?.grpcMethod)
        assertEquals(5L, log.request?.contentLength)
        assertEquals(5L, log.response?.contentLength)
        assertEquals("yes", log.request?.headers?.get("x-added"))
        assertEquals("yes", serverHeaders.single().get(addedHeader))
        assertEquals(0, log.response?.responseCode)
        assertEquals(-1, log.response?.clientErrorCode)
        assertEquals(mapOf("grpc_log_collected" to 1), BelmetorDiagnostics.eventCounts)
    }
}
