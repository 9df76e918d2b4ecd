/*
 * Drives real gRPC calls through an in-process server with BelmetorGrpcInterceptor installed on
 * the client channel, then checks the logs held by NetworkLogProcessor, the errors in BelmetorCore
 * and the event counts in BelmetorDiagnostics. All of these live in objects that outlast a single
 * test, so setUp empties them and tearDown restores the default provider. A server interceptor
 * records the headers each call really carried, to compare with what the log says.
 */
package ai.belmetor.library.grpc

import ai.belmetor.library.core.BelmetorCore
import ai.belmetor.library.diagnostics.BelmetorDiagnostics
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import example.EchoService
import io.grpc.CallOptions
import io.grpc.ClientInterceptors
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.inprocess.InProcessChannelBuilder
import io.grpc.inprocess.InProcessServerBuilder
import io.grpc.stub.ClientCalls
import io.grpc.stub.MetadataUtils
import io.grpc.stub.StreamObserver
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class BelmetorGrpcInterceptorTest {
    private val locator = NetworkInterceptionExternalServiceLocator
    /**
     * This is the very list the processor adds to, so clearing it here empties the processor's
     * collected logs.
     */
    private val logs = locator.networkLogProcessor.networkLogs
    /**
     * Same name as the entry headerDelegate returns, used to see whether that entry reached the
     * server.
     */
    private val addedHeader = Metadata.Key.of("x-added", Metadata.ASCII_STRING_MARSHALLER)
    /**
     * Gets one entry per call the server receives, so single() also checks that exactly one call
     * was made.
     */
    private val serverHeaders = mutableListOf<Metadata>()
    private lateinit var server: Server
    private lateinit var channel: ManagedChannel

    private val headerDelegate =
        object : NetworkInterceptorDelegate {
            // Ignores the headers and builder it gets and always asks for one added header.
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
                // Recorded before the call is handled, so a call that fails on the server still
                // leaves its headers here.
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
        // Puts back the default provider so a delegate set in one test does not apply to calls in
        // the next.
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
        // The URL joins the channel authority and the service name without the method, which is
        // logged separately as "Echo".
        assertEquals("grpc://${channel.authority()}/${EchoService.SERVICE_NAME}", log.url)
        assertEquals("Echo", log.request?.grpcMethod)
        // "hello" is 5 bytes each way, since the echo marshaller sends UTF-8 bytes and the reply
        // repeats the request.
        assertEquals(5L, log.request?.contentLength)
        assertEquals(5L, log.response?.contentLength)
        assertEquals("yes", log.request?.headers?.get("x-added"))
        assertEquals("yes", serverHeaders.single().get(addedHeader))
        // A successful call logs status code 0 (OK) and -1 for the client error code, which does
        // not apply.
        assertEquals(0, log.response?.responseCode)
        assertEquals(-1, log.response?.clientErrorCode)
        // One collected log counts exactly one diagnostics event and no other.
        assertEquals(mapOf("grpc_log_collected" to 1), BelmetorDiagnostics.eventCounts)
    }

    @Test
    fun `a streaming call logs the sum of all message sizes each way`() {
        locator.grpcDelegateProvider = Provider { headerDelegate }
        val replies = mutableListOf<String>()
        val done = CompletableFuture<Unit>()
        val requests =
            ClientCalls.asyncBidiStreamingCall(
                channel.newCall(EchoService.chat, CallOptions.DEFAULT),
                object : StreamObserver<String> {
                    override fun onNext(value: String) {
                        replies.add(value)
                    }

                    override fun onError(t: Throwable) {
                        done.completeExceptionally(t)
                    }

                    override fun onCompleted() {
                        done.complete(Unit)
                    }
                },
            )
        // Sends three messages of 1, 2 and 3 bytes; onCompleted half-closes the stream so the
        // server can complete it.
        listOf("a", "bb", "ccc").forEach(requests::onNext)
        requests.onCompleted()
        // Waits up to 5 seconds; a server error surfaces here as an ExecutionException and a stall
        // as a TimeoutException.
        done.get(5, TimeUnit.SECONDS)

        assertEquals(listOf("a", "bb", "ccc"), replies)
        val log = logs.single()
        // 1 + 2 + 3 = 6 bytes, so the test expects every message counted, not just the last.
        assertEquals(6L, log.request?.contentLength)
        assertEquals(6L, log.response?.contentLength)
    }

    @Test
    fun `without a delegate the call goes through untouched and nothing is collected`() {
        assertEquals("hello", echo("hello"))

        assertNull(serverHeaders.single().get(addedHeader))
        assertEquals(emptyList<NetworkLogModel>(), logs)
        assertEquals(emptyList<Pair<Throwable, String>>(), BelmetorCore.reportedErrors)
    }

    @Test
    fun `a failing interception is reported and the call still gets its reply uncollected`() {
        val failure = IllegalStateException("no delegate")
        locator.grpcDelegateProvider = Provider { throw failure }

        assertEquals("hello", echo("hello"))

        // The same exception object is reported, while the call still returns its reply and
        // nothing is logged for it.
        assertSame(failure, BelmetorCore.reportedErrors.single().first)
        assertEquals(emptyList<NetworkLogModel>(), logs)
    }

    @Test
    fun `a delegate that throws leaves the call its own headers and the log is still collected`() {
        val failure = IllegalStateException("bad headers")
        locator.grpcDelegateProvider = Provider {
            object : NetworkInterceptorDelegate {
                override fun invalidateRequestHeaders(headers: Map<String, String>?, logBuilder: NetworkLogModel.Builder) =
                    throw failure
            }
        }
        val appHeader = Metadata.Key.of("x-app", Metadata.ASCII_STRING_MARSHALLER)
        // An outer interceptor attaches an app header, so the test can check the call keeps it
        // when the delegate throws.
        val appChannel =
            ClientInterceptors.intercept(
                channel,
                MetadataUtils.newAttachHeadersInterceptor(Metadata().apply { put(appHeader, "mine") }),
            )

        assertEquals("hello", ClientCalls.blockingUnaryCall(appChannel, EchoService.echo, CallOptions.DEFAULT, "hello"))

        assertEquals("mine", serverHeaders.single().get(appHeader))
        assertNull(serverHeaders.single().get(addedHeader))
        assertSame(failure, BelmetorCore.reportedErrors.single().first)
        // The log still records the headers the call actually carried, the app's own included.
        assertEquals("mine", logs.single().request?.headers?.get("x-app"))
    }

    @Test
    fun `failed calls are logged as client or server errors as the classifier puts them`() {
        locator.grpcDelegateProvider = Provider { headerDelegate }

        assertEquals(Status.Code.NOT_FOUND, assertThrows<StatusRuntimeException> { echo("NOT_FOUND") }.status.code)
        assertThrows<StatusRuntimeException> { echo("FAILED_PRECONDITION") }
        // Either side's code: on the client here, as the call failed before any header arrived.
        assertThrows<StatusRuntimeException> { echo("UNAVAILABLE") }

        // Destructuring takes the first three logs in call order and throws if fewer than three
        // were collected.
        val (client, server, unreached) = logs.map { it.response!! }
        assertEquals(5, client.clientErrorCode)
        assertEquals("NOT_FOUND", client.clientSideErrorMessage)
        // Each failure fills one side's code and leaves -1 on the other: NOT_FOUND gives client
        // code 5, FAILED_PRECONDITION gives response code 9.
        assertEquals(-1, client.responseCode)
        assertEquals(-1, server.clientErrorCode)
        assertEquals("FAILED_PRECONDITION", server.serverErrorMessage)
        assertEquals(9, server.responseCode)
        // UNAVAILABLE is code 14.
        assertEquals(14, unreached.clientErrorCode)
    }
}
