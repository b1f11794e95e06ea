/*
 * Routes taps on the home screen by a fixed classId. The actions are support, line picking, power
 * toggling, invite, notice detail, VIP, newbie claim, and troubleshooting as the fallback. The
 * power branch reads the running state, the session's selected line, the cached user flags and the
 * line tier. From these it either stops the service, asks for a line, shows a VIP or free-time
 * prompt, warns about an active notice, or calls startConnect.
 */
package com.github.kr328.clash.jisu.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.github.kr328.clash.jisu.Jisu
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.stopClashService
import com.github.metacubex.clash.meta.R

/**
 * Click handlers of the home screen, selected by classId.
 */
class HomeFragmentClickListener(
    private val fragment: HomeFragment,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            0 -> {
                JisuPress.confirm(
                    fragment.requireContext(),
                    "联系客服",
                    "请优先按「连接失败？点我试试」排查，并可复制诊断信息反馈。\n仍无法连接时请附上：节点名、是否 VIP、错误提示原文。",
                    "打开客服页",
                    "关闭",
                    icon = R.drawable.jisu_ic_headset,
                    onConfirm = { fragment.openSupportPage() },
                )
                return
            }

            1 -> {
                fragment.linePicker.launch(Intent(fragment.requireContext(), LineSelectActivity::class.java))
                return
            }

            2 -> {
                // Taps are ignored while a connect is already in progress, so a second tap cannot
                // start or stop anything mid-attempt.
                if (fragment.connecting) return
                val running = Remote.broadcasts.clashRunning
                val ctx = fragment.requireContext()
                val connection = Jisu.connect(ctx)
                // The running state is read first, so the button works as a toggle: a running
                // service is always stopped, whatever the line or membership.
                if (running) {
                    stopClashService(connection.context)
                    fragment.flash("已断开")
                    fragment.refreshPowerUi()
                    return
                }
                val lineId = Jisu.session(ctx).selectedNodeId
                // With no selected line, nothing connects; the picker opens instead.
                if (lineId.isNullOrBlank()) {
                    Toast.makeText(ctx, "请先选择线路", Toast.LENGTH_SHORT).show()
                    fragment.linePicker.launch(Intent(ctx, LineSelectActivity::class.java))
                    return
                }
                val session = Jisu.session(ctx)
                val user = session.userJson()
                val vipValid = user?.optBoolean("isVipValid") == true
                // Either flag is enough. For example, isFreeValid false but freeExpireAt one hour
                // ahead still gives true. A missing user yields 0L and therefore false.
                val freeValid =
                    user?.optBoolean("isFreeValid") == true ||
                        ((user?.optLong("freeExpireAt") ?: 0L) > System.currentTimeMillis())
                // The tier comes from the node_tier preference first, then the cached line check.
                // With neither, it is "", which counts as not locked.
                val tier =
                    session.prefs.getString("node_tier", null)
                        ?: session.loadCachedLineCheck()?.tier
                        ?: ""
                // The tier is matched ignoring case, so "SVIP" and "Vip" both lock the line.
                val nodeVipLocked =
                    tier.equals("vip", ignoreCase = true) || tier.equals("svip", ignoreCase = true)
                // This is the decision table. A locked line without VIP gives the VIP prompt. An
                // unlocked line with neither VIP nor free time gives the free-time prompt. Every
                // other combination connects, for example a locked line with VIP, or an unlocked
                // line with only free time.
                if (nodeVipLocked && !vipValid) {
                    JisuPress.confirm(
                        fragment.requireActivity(),
                        "开通会员解锁线路",
                        "该线路为会员专属，开通后即可连接加速节点。",
                        "去开通",
                        "取消",
                        icon = R.drawable.jisu_ic_vip,
                        onConfirm = { fragment.toVipTab() },
                    )
                } else if (!vipValid && !freeValid && !nodeVipLocked) {
                    JisuPress.confirm(
                        fragment.requireActivity(),
                        "需要免费时长",
                        "免费线路需使用免费时长。绑定好友后双方各得 60 分钟，时长开始后不可暂停，过期作废。绑定满 18 人可成为长期会员。",
                        "去邀请",
                        "去开通会员",
                        "也可开通会员使用全部线路",
                        R.drawable.jisu_ic_gift,
                        onConfirm = { fragment.goInvite() },
                        onNeutral = { fragment.toVipTab() },
                    )
                } else {
                    // The notice is taken as active only when its banner view is currently
                    // VISIBLE. With no view, no warning is shown.
                    val noticeVisible =
                        fragment.view?.findViewById<View>(R.id.notice_banner)?.visibility == View.VISIBLE
                    if (noticeVisible) {
                        JisuPress.confirm(
                            fragment.requireContext(),
                            fragment.noticeTitle,
                            fragment.noticeMessage.ifBlank { "上游线路暂时不可用。现在连接后可能打不开网页。" } +
                                "\n\n仍要尝试连接吗？",
                            "仍要连接",
                            "取消",
                            icon = R.drawable.jisu_ic_robot,
                            onConfirm = { fragment.startConnect(lineId) },
                        )
                    } else {
                        // This path connects directly with the same lineId that was checked above.
                        fragment.startConnect(lineId)
                    }
                }
                return
            }

            3 -> {
                val act = fragment.activity
                if (act is JisuMainActivity) {
                    act.switchTab(R.id.nav_invite)
                }
                return
            }

            4 -> {
                fragment.showNoticeDetail()
                return
            }

            5 -> {
                fragment.showNoticeDetail()
                return
            }

            6 -> {
                val act = fragment.activity
                // pendingTabId is set even when the activity is not a JisuMainActivity, unlike
                // case 3, which only acts through switchTab.
                JisuMainActivity.pendingTabId = R.id.nav_vip
                if (act is JisuMainActivity) {
                    act.switchTab(R.id.nav_vip)
                }
                return
            }

            7 -> {
                JisuPress.confirm(
                    fragment.requireContext(),
                    "新人福利",
                    "确认领取 5 分钟免费时长？领取后立即生效，可连接免费线路。",
                    "立即领取",
                    "取消",
                    icon = R.drawable.jisu_ic_gift,
                    onConfirm = { fragment.claimNewbie() },
                )
                return
            }

            else -> {
                // Any classId not listed above, including negatives, opens the troubleshooting
                // view.
                fragment.showTroubleshoot()
                return
            }
        }
    }
}
