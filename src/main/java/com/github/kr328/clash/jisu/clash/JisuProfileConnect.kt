/*
 * Writes a YAML configuration into a single File-type Clash profile and makes that profile active.
 * applyProfile checks its input and the service, resolves a profile UUID, writes config.yaml under
 * that UUID through the files document provider, then commits and activates. The order matters
 * because the UUID must exist before the file path can be built, and commit runs only after the
 * write.
 */
package com.github.kr328.clash.jisu.clash

import android.content.Context
import android.provider.DocumentsContract
import com.github.kr328.clash.common.constants.Authorities
import com.github.kr328.clash.jisu.JisuSession
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager
import com.github.kr328.clash.util.withProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

/**
 * 拉取极速配置后写入 Clash Meta 的唯一 profile。
 */
class JisuProfileConnect(
    private val context: Context,
    private val session: JisuSession,
) {
    /**
     * 将 YAML 写入文件适配器暂存区并激活，供 Clash Service 读取。
     * @param profileName 激活配置名称，用于在 Profiles 列表中展示。
     */
    suspend fun applyProfile(yaml: String, profileName: String) {
        if (yaml.isBlank()) error("配置内容为空")
        // Fails early when the profile manager does not answer, before any profile is created.
        if (!detectAccessManager()) error("无法连接 Clash Service")

        val uuid = withProfile { resolveProfileUuid(this, profileName) }
        writeConfigYaml(uuid, yaml)
        withProfile { commitAndActivate(this, uuid) }
    }

    /** True when the core service's profile manager answers. */
    private suspend fun detectAccessManager(): Boolean =
        runCatching { withProfile { true } }.getOrDefault(false)

    private suspend fun commitAndActivate(manager: IProfileManager, uuid: java.util.UUID) {
        manager.commit(uuid, null)
        // Re-queries after commit, and throws before setActive unless the profile reports
        // imported.
        val profile = manager.queryByUUID(uuid) ?: error("配置导入失败")
        if (!profile.imported) error("配置未导入成功")
        manager.setActive(profile)
    }

    private suspend fun resolveProfileUuid(manager: IProfileManager, displayName: String): java.util.UUID {
        // A cached UUID is reused only if it parses and the manager still finds it; a deleted
        // profile gives null here, so a new profile is created.
        val cached = session.prefs.getString("profile_uuid", null)
            ?.let { runCatching { java.util.UUID.fromString(it) }.getOrNull() }
            ?.let { manager.queryByUUID(it) }
        val uuid = cached?.uuid ?: manager.create(Profile.Type.File, displayName)
        // Saved on every call, so a newly created UUID replaces a stale one.
        session.prefs.edit().putString("profile_uuid", uuid.toString()).apply()
        manager.patch(uuid, displayName, "", 0, null)
        return uuid
    }

    private suspend fun writeConfigYaml(uuid: java.util.UUID, yaml: String) = withContext(Dispatchers.IO) {
        val path = "$uuid/config.yaml"
        val uri = DocumentsContract.buildDocumentUri(Authorities.FILES_PROVIDER, path)
        // Mode "wt" truncates the file, so shorter YAML leaves no old tail; a null stream raises
        // an error naming the path.
        context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
            output.write(yaml.toByteArray(Charsets.UTF_8))
            output.flush()
        } ?: error("无法写入 Clash 配置 ($path / ${Authorities.FILES_PROVIDER})")
    }
}
