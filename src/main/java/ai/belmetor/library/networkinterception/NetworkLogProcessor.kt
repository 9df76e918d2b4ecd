package ai.belmetor.library.networkinterception

import ai.belmetor.library.networkinterception.model.NetworkLogModel
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The end of the network-log pipeline: builds each finished request's log and collects it.
 */
class NetworkLogProcessor {
    private val pendingRequests: MutableSet<Any> = Collections.synchronizedSet(HashSet())

    /** The logs collected so far, oldest first. */
    val networkLogs: MutableList<NetworkLogModel> = CopyOnWriteArrayList()

    /** Requests started and not yet processed. */
    val pendingRequestCount: Int
        get() = pendingRequests.size

    fun onNetworkRequestStarted(request: Any) {
        pendingRequests.add(request)
    }

    fun processNetworkLog(request: Any, builder: NetworkLogModel.Builder) {
        pendingRequests.remove(request)
        networkLogs.add(builder.build())
    }
}
