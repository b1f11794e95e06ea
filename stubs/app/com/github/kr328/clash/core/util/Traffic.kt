// Stand-in for the proxy core's traffic helpers (see README, "Stand-ins").
package com.github.kr328.clash.core.util

import java.util.Locale

private val UNITS = arrayOf("B", "KiB", "MiB", "GiB", "TiB")

/** Packs a byte count into 32 bits: the top 2 bits hold the unit (B, KiB, MiB, GiB), the rest the amount. */
fun packTraffic(bytes: Long): Long {
    var unit = 0
    var amount = bytes
    while (amount >= (1L shl 30) && unit < 3) {
        amount = amount ushr 10
        unit++
    }
    return (unit.toLong() shl 30) or amount
}

/** Turns a packed 32-bit traffic value back into bytes. */
fun scaleTraffic(value: Long): Long = (value and 0x3fffffffL) shl (10 * ((value ushr 30) and 3L).toInt())

fun trafficString(bytes: Long): String {
    var v = bytes.toDouble()
    var unit = 0
    while (v >= 1024 && unit < UNITS.lastIndex) {
        v /= 1024
        unit++
    }
    return if (unit == 0) "$bytes B" else String.format(Locale.ROOT, "%.2f %s", v, UNITS[unit])
}
