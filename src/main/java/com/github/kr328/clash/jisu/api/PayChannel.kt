package com.github.kr328.clash.jisu.api

/**
 * A payment channel offered by /vip/pay_channels.php; type tells the wallet (e.g. "wechat", "alipay").
 */
data class PayChannel(
    val id: String,
    val name: String,
    val type: String,
)
