/*
 * Carries a call, its method and its channel into the factory.
 */
package app.provider

import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.MethodDescriptor

class ClientCallHolder(val clientDelegate: ClientCall<*, *>, val method: MethodDescriptor<*, *>?, val channel: Channel)
