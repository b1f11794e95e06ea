// Stand-in for the proxy core's profile model (see README, "Stand-ins").
package com.github.kr328.clash.service.model

import java.util.UUID

data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val imported: Boolean,
) {
    enum class Type { File, Url, External }
}
