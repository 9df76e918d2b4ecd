/*
 * Collects timing, headers, message sizes and the final status of one gRPC client call into a
 * NetworkLogModel.Builder and hands it to NetworkLogProcessor. Construction records the start
 * times and reports the start. LoggingClientCall and LoggingListener then supply request headers,
 * message sizes and response headers, and onCallClosed must come last because it computes the
 * duration, converts the stored headers, maps the status and submits the log. Most steps are
 * wrapped in runCatching, so failures are reported and logged instead of being thrown into the
 * call.
 */
package app.grpc

import ai.belmetor.library.core.BelmetorCore
import ai.belmetor.library.diagnostics.BelmetorDiagnostics
import ai.belmetor.library.networkinterception.NetworkLogProcessor
import ai.belmetor.library.networkinterception.delegate.NetworkInterceptorDelegate
import ai.belmetor.library.networkinterception.grpc.model.GrpcNetworkLogRequestModel
import ai.belmetor.library.networkinterception.grpc.model.GrpcNetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.TimeUtils
import ai.belmetor.library.util.extenstions.GenericExtKt
import io.grpc.Channel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Accumulates request/response data for one gRPC call and forwards the
 * completed NetworkLogModel to the existing NetworkLogProcessor pipeline.
 */
internal class GrpcCallLogger(
    private val delegate: NetworkInterceptorDelegate,
    private val processor: NetworkLogProcessor,
    private val methodDescriptor: MethodDescriptor<Any?, Any?>?,
    channel: Channel,
) {

    /**
     * Both part builders are given to logBuilder at construction and are then updated by the
     * callbacks until the call closes.
     */
    private val requestBuilder = GrpcNetworkLogRequestModel.Builder()
    private val responseBuilder = GrpcNetworkLogResponseModel.Builder()
    /**
     * Wall-clock start for the log timestamp; startNanos is a separate reading that is subtracted
     * at close to get the duration.
     */
    private val startTimeStampMs: Long = TimeUtils.currentTimeMillis()
    private val startNanos: Long = TimeUtils.nanoTime()

    /**
     * The URI is built once from the channel authority and the service name. The request part is
     * tagged with the bare method name, or null when there is no descriptor.
     */
    private val logBuilder: NetworkLogModel.Builder =
        NetworkLogModel.Builder(
            3,
            GrpcUtils.buildUri(channel, methodDescriptor),
        ).setStartTimeStampMs(startTimeStampMs)
            .setRequestBuilder(requestBuilder.setGRPCMethod(methodDescriptor?.let { GrpcUtils.bareMethodName(it) }))
            .setResponseBuilder(responseBuilder)

    /**
     * closed makes onCallClosed run only once; responseHeadersReceived is passed to
     * StatusClassifier.shouldRetry at close.
     */
    private var closed = false
    private var requestHeaders: Metadata? = null
    private var responseHeadersReceived = false

    /**
     * Kotlin initializes properties and init blocks in declaration order, so every field above is
     * already set when the processor receives this.
     */
    init {
        // Failures of the SDK are reported and logged so they never break the call.
        runCatching { processor.onNetworkRequestStarted(this) }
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
                BelmetorSDKLogger.e("BELMETOR-GRPC", errorMessage, it)
            }
    }

    /**
     * Adds the serialized size of one outgoing message to the running request content length,
     * starting from 0 when none is set; a null message adds 0. For example, messages of 10 and 5
     * bytes leave 15.
     */
    fun addRequestMessageSize(message: Any?) =
        runCatching {
            requestBuilder.setContentLength(
                (requestBuilder.contentLength ?: 0L) +
                    (message?.let {
                        GrpcUtils.messageSize(it, methodDescriptor?.requestMarshaller)
                    } ?: 0L),
            )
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

            BelmetorSDKLogger.e("BELMETOR-GRPC", errorMessage, it)
        }

    /**
     * Same running total for incoming messages, measured with the response marshaller.
     */
    fun addResponseMessageSize(message: Any?) =
        runCatching {
            responseBuilder.setContentLength(
                (responseBuilder.contentLength ?: 0L) +
                    (message?.let {
                        GrpcUtils.messageSize(it, methodDescriptor?.responseMarshaller)
                    } ?: 0L),
            )
        }.onFailure {
            val errorMessage =
                GenericExtKt
                    .constructErrorMessage(
                        null,
                        it,
                    )
            BelmetorCore.reportError(it, errorMessage)

            BelmetorSDKLogger.e("BELMETOR-GRPC", errorMessage, it)
        }

    /**
     * Gives the delegate a HashMap copy of the outgoing headers together with logBuilder. If it
     * returns a map, a new Metadata is built from the original headers, and each returned entry is
     * added under an ASCII key with put, which keeps the values already there. A null return or
     * any exception gives back the original metadata.
     */
    fun interceptRequestHeaders(metadata: Metadata?): Metadata? =
        runCatching {
            delegate.invalidateRequestHeaders(
                metadata?.let { GrpcUtils.metadataToMap(it)?.let { headers -> HashMap(headers) } },
                logBuilder,
            )
                ?.let { map: Map<String, String> ->
                    val modifiedMetadata = Metadata()
                    // Add existing keys
                    metadata?.let { modifiedMetadata.merge(it) }

                    // Add new keys
                    map.forEach {
                        modifiedMetadata.put(
                            Metadata.Key.of(it.key, Metadata.ASCII_STRING_MARSHALLER),
                            it.value,
                        )
                    }
                    modifiedMetadata
                }
                ?: metadata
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
        }.getOrElse {
            metadata
        }

    /**
     * Stores the headers actually passed to the wrapped call; they are turned into a map only in
     * onCallClosed.
     */
    fun setRequestHeaders(metadata: Metadata?) {
        requestHeaders = metadata
    }

    /**
     * Records that response headers arrived, which changes how a failing status is classified at
     * close. Stores the headers as a string map, or null when the metadata is null or conversion
     * fails.
     */
    fun onResponseHeaders(metadata: Metadata?) =
        runCatching {
            // Set first so the flag holds even if setHeaders() below throws.
            responseHeadersReceived = true
            responseBuilder.setHeaders(
                metadata?.let {
                    GrpcUtils.metadataToMap(metadata)
                },
            )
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
                "BELMETOR-Core",
                errorMessage,
                it,
            )
        }

    /**
     * Finalizes the log in separate runCatching steps, so a failure in one still lets the later
     * ones run. The order is timing and request headers, then the status mapping, the diagnostics
     * event and finally processNetworkLog.
     */
    fun onCallClosed(
        status: Status?,
        metadata: Metadata?,
    ) {
        if (closed) return
        closed = true

        runCatching {
            val endNanos = TimeUtils.nanoTime()
            // Nanoseconds to microseconds, e.g. 2,500,000 ns elapsed gives 2,500.
            logBuilder.setDurationMus(
                TimeUnit.NANOSECONDS.toMicros(endNanos - startNanos),
            )
            requestBuilder.setHeaders(
                requestHeaders?.let {
                    GrpcUtils.metadataToMap(it)
                },
            )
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
        }
        runCatching {
            val code = status?.code
            // A null status gives a codeValue of -1 and a null codeName.
            val codeValue = code?.value() ?: -1
            val codeName = code?.name
            // shouldRetry is only asked when the status is not OK. It decides from the status,
            // responseHeadersReceived and the trailers. For example, UNAVAILABLE (14) either
            // becomes clientErrorCode 14 with responseCode -1, or responseCode 14 with
            // serverErrorMessage UNAVAILABLE.
            if (StatusClassifier.isOk(status)) {
                // Success: report the real gRPC status code.
                responseBuilder
                    .setClientErrorCode(-1)
                    .setResponseCode(codeValue)
            } else if (StatusClassifier.shouldRetry(
                    status,
                    responseHeadersReceived,
                    metadata,
                )
            ) {
                // Client-side failure: report the code as a client error
                // and leave the response code unset (-1).
                responseBuilder
                    .setClientErrorCode(codeValue)
                    .setClientSideErrorMessage(codeName)
                    .setResponseCode(-1)
            } else {
                // Server-side failure: report the code and its name as the
                // server error message.
                responseBuilder.setServerErrorMessage(codeName)
                responseBuilder
                    .setClientErrorCode(-1)
                    .setResponseCode(codeValue)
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
        }.also {
            // Diagnostics event for each collected gRPC log
            runCatching {
                // Runs through also, whether or not the status step failed.
                BelmetorDiagnostics.logEvent("grpc_log_collected")
            }.onFailure {
                val errorMessage =
                    GenericExtKt.constructErrorMessage(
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
            }
        }

        // Continue with event processing in a separate try block
        runCatching {
            // Reached even if earlier steps failed, in which case the log is submitted without
            // those fields.
            processor.processNetworkLog(this, logBuilder)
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
        }
    }
}
