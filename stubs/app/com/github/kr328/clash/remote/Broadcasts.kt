// Stand-in for the proxy core's service broadcasts: the core stand-in (CoreService) sets the
// running state and tells the registered observers (see README, "Stand-ins").
package com.github.kr328.clash.remote

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Broadcasts {
    interface Observer {
        fun onServiceRecreated()
        fun onStarted()
        fun onStopped(cause: String?)
        fun onProfileChanged()
        fun onProfileUpdateCompleted(uuid: UUID?)
        fun onProfileUpdateFailed(uuid: UUID?, reason: String?)
        fun onProfileLoaded()
    }

    @Volatile
    var clashRunning: Boolean = false

    val receivers: MutableList<Observer> = CopyOnWriteArrayList()
}
