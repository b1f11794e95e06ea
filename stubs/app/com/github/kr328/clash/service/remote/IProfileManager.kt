// Stand-in for the proxy core's profile manager interface (see README, "Stand-ins").
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.service.model.Profile
import java.util.UUID

interface IProfileManager {
    suspend fun create(type: Profile.Type, name: String): UUID
    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long, callback: Any?)
    suspend fun commit(uuid: UUID, callback: Any?)
    suspend fun queryByUUID(uuid: UUID): Profile?
    suspend fun setActive(profile: Profile)
}
