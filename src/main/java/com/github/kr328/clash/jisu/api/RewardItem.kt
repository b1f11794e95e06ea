/*
 * Holds one reward entry whose duration is a whole number of minutes.
 */
package com.github.kr328.clash.jisu.api

data class RewardItem(
    val id: String,
    val type: String,
    val title: String,
    val minutes: Int,
    val status: String,
)
