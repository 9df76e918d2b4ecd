package ai.belmetor.library.networkinterception

import ai.belmetor.library.networkinterception.model.NetworkLogModel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The end of the network-log pipeline: builds each finished request's log and collects it.
 */
class NetworkLogProcessor {
    /** The logs collected so far, oldest first. */
    val networkLogs: MutableList<NetworkLogModel> = CopyOnWriteArrayList()

    /** Nothing is kept for a request until its log is processed. */
    fun onNetworkRequestStarted(request: Any) = Unit

    fun processNetworkLog(request: Any, builder: NetworkLogModel.Builder) {
        networkLogs.add(builder.build())
    }
}
