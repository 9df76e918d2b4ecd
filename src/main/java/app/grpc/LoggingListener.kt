/*
 * Wraps the caller's listener so that response headers, message sizes and the close status are
 * recorded in GrpcCallLogger before each event is forwarded. With a null delegate, events are only
 * recorded.
 */
package app.grpc

import io.grpc.ClientCall
import io.grpc.Metadata
import io.grpc.Status

internal class LoggingListener(
    private val delegate: ClientCall.Listener<Any?>?,
    private val logger: GrpcCallLogger,
) : ClientCall.Listener<Any?>() {

    override fun onHeaders(headers: Metadata?) {
        logger.onResponseHeaders(headers)
        delegate?.onHeaders(headers)
    }

    override fun onClose(
        status: Status?,
        trailers: Metadata?,
    ) {
        // The log is finalized before the caller's onClose runs.
        logger.onCallClosed(status = status, metadata = trailers)
        delegate?.onClose(status, trailers)
    }

    override fun onReady() {
        delegate?.onReady()
    }

    override fun onMessage(message: Any?) {
        logger.addResponseMessageSize(message)
        delegate?.onMessage(message)
    }
}
