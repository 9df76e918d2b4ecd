/*
 * Defines a unary Echo and a bidirectional Chat method on one service by hand, both carrying plain
 * strings, so tests and the example can make real gRPC calls without generated code; definition()
 * binds both methods to handlers for a server.
 */
package example

import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import java.io.InputStream

/**
 * A small echo service described without protoc: its messages are UTF-8 strings.
 */
object EchoService {
    const val SERVICE_NAME = "example.Echo"

    private val utf8 =
        object : MethodDescriptor.Marshaller<String> {
            // toByteArray uses UTF-8, so the byte count is the UTF-8 length, for example 5 bytes
            // for "hello".
            override fun stream(value: String): InputStream = value.toByteArray().inputStream()

            override fun parse(stream: InputStream): String = stream.readBytes().decodeToString()
        }

    val echo: MethodDescriptor<String, String> =
        MethodDescriptor.newBuilder(utf8, utf8)
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Echo"))
            .build()

    /**
     * Copies echo's marshallers and changes only the call type and method name.
     */
    val chat: MethodDescriptor<String, String> =
        echo.toBuilder()
            .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Chat"))
            .build()

    /** Echo echoes the request, or fails with the status code that it names (OK aside); Chat echoes each message. */
    fun definition(): ServerServiceDefinition =
        ServerServiceDefinition.builder(SERVICE_NAME)
            .addMethod(
                echo,
                ServerCalls.asyncUnaryCall { request, responseObserver ->
                    val code = Status.Code.entries.find { it.name == request && it != Status.Code.OK }
                    // Only an exact code name fails: "NOT_FOUND" fails with code NOT_FOUND, while
                    // "OK" and "hello" are echoed back.
                    if (code != null) {
                        // The status carries only its code, with no description.
                        responseObserver.onError(code.toStatus().asRuntimeException())
                    } else {
                        responseObserver.onNext(request)
                        responseObserver.onCompleted()
                    }
                },
            ).addMethod(
                chat,
                ServerCalls.asyncBidiStreamingCall { responseObserver ->
                    object : StreamObserver<String> {
                        override fun onNext(value: String) = responseObserver.onNext(value)

                        // A client error is ignored and nothing is sent back for it.
                        override fun onError(t: Throwable) = Unit

                        // Completes only when the client half-closes, so every echoed reply is
                        // sent before the call ends.
                        override fun onCompleted() = responseObserver.onCompleted()
                    }
                },
            ).build()
}
