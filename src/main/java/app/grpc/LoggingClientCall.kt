package app.grpc

import io.grpc.ClientCall
import io.grpc.ForwardingClientCall
import io.grpc.Metadata

/**
 * Feeds one call's headers, sent message sizes and response events into a single GrpcCallLogger.
 */
internal class LoggingClientCall(
    call: ClientCall<Any?, Any?>,
    private val logger: GrpcCallLogger,
) : ForwardingClientCall.SimpleForwardingClientCall<Any?, Any?>(call) {

    override fun start(responseListener: ClientCall.Listener<Any?>?, headers: Metadata?) {
        // Let the delegate adjust the headers, record them, and send the
        // adjusted headers to the wrapped call.
        val recordedHeaders = logger.interceptRequestHeaders(headers)
        logger.setRequestHeaders(recordedHeaders)
        super.start(LoggingListener(responseListener, logger), recordedHeaders)
    }

    override fun sendMessage(message: Any?) {
        // Sizes add up, so a streaming call logs the total of all messages it sent.
        logger.addRequestMessageSize(message)
        super.sendMessage(message)
    }
}
