/*
 * Holds the response half of a gRPC call's log and its builder, which keeps every field null until
 * it is set and copies all six, in constructor order, into the model at build().
 */
package ai.belmetor.library.networkinterception.grpc.model

/**
 * The response side of a gRPC call's log. -1 marks whichever of the two codes does not apply.
 */
data class GrpcNetworkLogResponseModel(
    val contentLength: Long?,
    val headers: Map<String, String>?,
    val clientErrorCode: Int?,
    val responseCode: Int?,
    val clientSideErrorMessage: String?,
    val serverErrorMessage: String?,
) {
    class Builder {
        private var length: Long? = null
        private var headers: Map<String, String>? = null
        private var clientErrorCode: Int? = null
        private var responseCode: Int? = null
        private var clientSideErrorMessage: String? = null
        private var serverErrorMessage: String? = null

        /**
         * Exposes the length set so far without a build, so it reads null until setContentLength
         * runs.
         */
        val contentLength: Long?
            get() = length

        fun setContentLength(contentLength: Long?) = apply { length = contentLength }

        fun setHeaders(headers: Map<String, String>?) = apply { this.headers = headers }

        /**
         * Takes a non-null Int, so a code once set cannot be cleared back to null through this
         * builder.
         */
        fun setClientErrorCode(clientErrorCode: Int) = apply { this.clientErrorCode = clientErrorCode }

        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }

        fun setClientSideErrorMessage(message: String?) = apply { clientSideErrorMessage = message }

        fun setServerErrorMessage(message: String?) = apply { serverErrorMessage = message }

        /**
         * Can be called any number of times; each call makes a new model from the values set at
         * that moment.
         */
        fun build() =
            GrpcNetworkLogResponseModel(
                length, headers, clientErrorCode, responseCode, clientSideErrorMessage, serverErrorMessage,
            )
    }
}
