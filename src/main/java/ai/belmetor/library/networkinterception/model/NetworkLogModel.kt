/*
 * Holds one request's log: its type and URL are fixed when the builder is made, timing values are
 * set on it, and the request and response halves come from their own builders.
 */
package ai.belmetor.library.networkinterception.model

import ai.belmetor.library.networkinterception.grpc.model.GrpcNetworkLogRequestModel
import ai.belmetor.library.networkinterception.grpc.model.GrpcNetworkLogResponseModel

/**
 * One network request's log. Type 3 marks a gRPC call.
 */
data class NetworkLogModel(
    val type: Int,
    val url: String,
    val startTimeStampMs: Long?,
    val durationMus: Long?,
    val request: GrpcNetworkLogRequestModel?,
    val response: GrpcNetworkLogResponseModel?,
) {
    /**
     * The request and response builders are kept, not built, so later changes to them still
     * reach build().
     */
    class Builder(private val type: Int, private val url: String) {
        private var startTimeStampMs: Long? = null
        private var durationMus: Long? = null
        /**
         * Either builder may stay null, and then build() leaves that half of the log null.
         */
        private var requestBuilder: GrpcNetworkLogRequestModel.Builder? = null
        private var responseBuilder: GrpcNetworkLogResponseModel.Builder? = null

        /**
         * Stored as given; nothing here checks the value or its unit.
         */
        fun setStartTimeStampMs(startTimeStampMs: Long) = apply { this.startTimeStampMs = startTimeStampMs }

        fun setDurationMus(durationMus: Long) = apply { this.durationMus = durationMus }

        fun setRequestBuilder(requestBuilder: GrpcNetworkLogRequestModel.Builder) =
            apply { this.requestBuilder = requestBuilder }

        fun setResponseBuilder(responseBuilder: GrpcNetworkLogResponseModel.Builder) =
            apply { this.responseBuilder = responseBuilder }

        /**
         * Both halves are built at this moment, so two builds can differ if their builders changed
         * between the calls.
         */
        fun build() =
            NetworkLogModel(type, url, startTimeStampMs, durationMus, requestBuilder?.build(), responseBuilder?.build())
    }
}
