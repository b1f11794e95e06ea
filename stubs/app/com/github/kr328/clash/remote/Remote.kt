// Stand-in for the proxy core's broadcast receiver side (see README, "Stand-ins").
package com.github.kr328.clash.remote

object Remote {
    val broadcasts = Broadcasts()
}
