/*
 * Holds the request half of a gRPC call's log and a builder for it; every field stays null until
 * its setter runs, and build() copies the values held at that moment.
 */
package ai.belmetor.library.networkinterception.grpc.model

/**
 * The request side of a gRPC call's log.
 */
data class GrpcNetworkLogRequestModel(
    val grpcMethod: String?,
    val contentLength: Long?,
    val headers: Map<String, String>?,
) {
    class Builder {
        private var grpcMethod: String? = null
        private var length: Long? = null
        private var headers: Map<String, String>? = null

        /**
         * Read-only view of the stored length, readable before build().
         */
        val contentLength: Long?
            get() = length

        fun setGRPCMethod(grpcMethod: String?) = apply { this.grpcMethod = grpcMethod }

        fun setContentLength(contentLength: Long?) = apply { length = contentLength }

        fun setHeaders(headers: Map<String, String>?) = apply { this.headers = headers }

        fun build() = GrpcNetworkLogRequestModel(grpcMethod, length, headers)
    }
}
