/*
 * Helpers that turn gRPC channels, method descriptors, messages and metadata into the strings,
 * sizes and maps stored in gRPC logs. Each read of a gRPC object is wrapped so that it falls back
 * to null or 0. The wrappers report failures to BelmetorCore and log them; bareMethodName only
 * logs them.
 */
package app.grpc

import ai.belmetor.library.core.BelmetorCore
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.GenericExtKt
import io.grpc.Channel
import io.grpc.Metadata
import io.grpc.MethodDescriptor

internal object GrpcUtils {

    fun buildUri(
        channel: Channel?,
        methodDescriptor: MethodDescriptor<Any?, Any?>?,
    ): String {
        val authority = channel?.let { channelAuthority(it) }
        val serviceName = methodDescriptor?.let { serviceName(it) }
        return "grpc://" + authority + "/" + serviceName
    }

    private fun channelAuthority(channel: Channel): String? =
        runCatching { channel.authority() }
            .onFailure {
                val errorMessage =
                    GenericExtKt
                        .constructErrorMessage(
                            null,
                            it,
                        )

                BelmetorCore.reportError(
                    it,
                    errorMessage,
                )
                BelmetorSDKLogger.e(
                    "BELMETOR-GRPC",
                    errorMessage,
                    it,
                )
            }.getOrNull()

    private fun serviceName(methodDescriptor: MethodDescriptor<Any?, Any?>): String? =
        runCatching { methodDescriptor.serviceName }
            .onFailure {
                val errorMessage =
                    GenericExtKt
                        .constructErrorMessage(
                            null,
                            it,
                        )

                BelmetorCore.reportError(
                    it,
                    errorMessage,
                )
                BelmetorSDKLogger.e(
                    "BELMETOR-GRPC",
                    errorMessage,
                    it,
                )
            }.getOrNull()

    fun bareMethodName(methodDescriptor: MethodDescriptor<Any?, Any?>): String? =
        runCatching { methodDescriptor.bareMethodName }
            .onFailure { BelmetorSDKLogger.e("BELMETOR-GRPC", "Error while reading GRPC method descriptor bare method name", it) }
            .getOrNull()

    /**
     * Reads the marshaller's serialized stream to its end (-1) and counts the bytes, so the cost
     * grows with message size. The return inside the inline runCatching exits messageSize with 0
     * when no marshaller is given; any exception also gives 0.
     */
    fun messageSize(
        message: Any,
        marshaller: MethodDescriptor.Marshaller<Any?>?,
    ): Long =
        runCatching {
            val stream = marshaller?.stream(message) ?: return 0L
            // Count the serialized bytes one by one
            var count = 0L
            while (stream.read() >= 0) count++
            count
        }.onFailure {
            val errorMessage =
                GenericExtKt
                    .constructErrorMessage(
                        null,
                        it,
                    )

            BelmetorCore.reportError(
                it,
                errorMessage,
            )
            BelmetorSDKLogger.e(
                "BELMETOR-GRPC",
                errorMessage,
                it,
            )
        }.getOrNull() ?: 0L

    /**
     * Reads each key as an ASCII header. Metadata.get yields the last value of a repeated key, and
     * toString turns a missing value into the text null. Any exception discards the whole map and
     * returns null.
     */
    fun metadataToMap(metadata: Metadata): Map<String, String>? =
        runCatching {
            metadata.keys().filterNotNull().associateWith { key ->
                metadata.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)).toString()
            }
        }.onFailure {
            val errorMessage =
                GenericExtKt
                    .constructErrorMessage(
                        null,
                        it,
                    )

            BelmetorCore.reportError(
                it,
                errorMessage,
            )
            BelmetorSDKLogger.e(
                "BELMETOR-GRPC",
                errorMessage,
                it,
            )
        }.getOrNull()
}
