/*
 * Builds the shop's plan list. For a signed-in user, it first refreshes the activity's userInfo
 * and subscribeUrl. Plans come from the guest plan endpoint, and only visible ones with at least
 * one priced period are kept. Each kept plan gets a transfer label, and the list is returned
 * ordered by sort value.
 */
package com.github.kr328.clash

import android.content.Context
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.DomainResolver
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.meta.R
import org.json.JSONArray
import org.json.JSONObject

internal fun ShopActivity.loadPlansLoaded(authData: String?): java.util.ArrayList<ShopActivity.Plan> {
    if (authData != null) {
        // A 401 means the stored login is no longer valid, so it is cleared
        userInfo = try { Updater.getUserInfo(authData) } catch (e: V2BoardApi.ApiException) { if (e.code == 401) { getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit().remove("auth_data").remove("email").remove("subscribe_token").apply(); Analytics.currentUid = null; Analytics.tracker?.setUserId(null) }; null } catch (e: Exception) { null }
        // This is read after any 401 cleanup, and apply() updates the in-memory preferences at
        // once, so a cleared or empty token gives a null subscribeUrl.
        subscribeUrl = getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).getString("subscribe_token", null)?.takeIf { it.isNotEmpty() }?.let { DomainResolver.buildSubscribeUrl(it) }
    }
    // Errors here are not caught in this function and reach the caller.
    val plans: JSONArray = Updater.get(Updater.API_ROOT + "/guest/plan/fetch", null).getJSONArray("data")
    val sortable = java.util.ArrayList<Pair<Int, ShopActivity.Plan>>()
    for (i in 0 until plans.length()) {
        val json: JSONObject = plans.getJSONObject(i)
        // A plan with no show key counts as hidden.
        if (json.optInt("show", 0) != 1) continue
        val id = json.getInt("id")
        val name = json.getString("name")
        val sort = json.optInt("sort", 99)
        val transferEnable = json.optLong("transfer_enable", -1L)
        // Zero or a missing value (-1) reads as unlimited; 2048 gives the TB string with 2.0, and
        // 500 gives the GB string with 500.
        val transfer = when {
            transferEnable <= 0L -> getString(R.string.shop_transfer_unlimited)
            transferEnable >= 1024L -> getString(R.string.shop_transfer_tb, transferEnable / 1024.0)
            else -> getString(R.string.shop_transfer_gb, transferEnable)
        }
        // Only periods with a non-negative price are offered
        val periods = java.util.ArrayList<ShopActivity.PlanPeriod>()
        for (option in periodOptions) {
            // A null, negative or non-numeric value yields null, so that period is left out.
            val price = if (!json.isNull(option.field)) json.optInt(option.field, -1).takeIf { it >= 0 } else null
            if (price != null) {
                val suffix = option.suffixRes?.let { getString(it) } ?: ""
                periods.add(ShopActivity.PlanPeriod(price, option.field, suffix))
            }
        }
        if (periods.isEmpty()) continue
        val resetPrice = if (!json.isNull("reset_price")) json.optInt("reset_price", -1).takeIf { it >= 0 } else null
        sortable.add(Pair(sort, ShopActivity.Plan(id, name, transfer, transferEnable, periods, resetPrice)))
    }
    // sortedBy is stable, so plans with equal sort values, such as several defaulting to 99, keep
    // the server's order.
    return sortable.sortedBy { it.first }.mapTo(java.util.ArrayList()) { it.second }
}
