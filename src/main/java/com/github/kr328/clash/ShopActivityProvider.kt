// The JSON element serializers below are internal to kotlinx.serialization.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.github.kr328.clash

import android.content.Intent
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.util.ApplicationObserver
import com.github.metacubex.clash.meta.R
import kotlinx.serialization.json.JsonArraySerializer
import kotlinx.serialization.json.JsonLiteralSerializer
import kotlinx.serialization.json.JsonNullSerializer
import kotlinx.serialization.json.JsonObjectSerializer
import kotlinx.serialization.json.JsonPrimitiveSerializer

/**
 * Returns one of several unrelated values picked by classId; classId 6 has side effects and yields
 * Unit, and any value above 10 or below 0 falls to the last branch.
 */
class ShopActivityProvider(
    private val classId: Int
) : (() -> Any?) {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                // Pairs case-sensitive patterns for server error text with string resource ids;
                // the first pattern, for balance messages, carries null instead of a resource.
                listOf<Pair<Regex, Int?>>(
                    Regex("余额不足|insufficient.*balance|balance.*(not\\s*enough|insufficient)") to null,
                    Regex("credentials do not match|incorrect email or password") to R.string.v2b_err_credentials,
                    Regex("already been taken|已被注册|该邮箱已") to R.string.v2b_err_email_taken,
                    Regex("unpaid|pending order|未支付|未付款|开通中|处理中") to R.string.v2b_err_pending_order,
                    Regex("must be a valid email|邮箱格式|有效的邮箱") to R.string.v2b_err_email_invalid,
                    Regex("coupon.*(invalid|expired|not)|invalid.*coupon|优惠码?(无效|不存在|已过期|已用)") to R.string.shop_coupon_invalid,
                )
            }

            // Values 1 to 5 return the generated serializers for the configuration and log enums.
            1 -> ConfigurationOverride.DnsEnhancedMode.serializer()
            2 -> ConfigurationOverride.FilterMode.serializer()
            3 -> ConfigurationOverride.FindProcessMode.serializer()
            4 -> LogMessage.Level.serializer()
            5 -> TunnelState.Mode.serializer()
            6 -> {
                // Finishes each activity tracked by ApplicationObserver before the crash screen is
                // started.
                ApplicationObserver.createdActivities.forEach {
                    it.finish()
                }

                val intent = AppCrashedActivity::class.intent
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Global.application.startActivity(intent)
            }

            // Values 7 and up return descriptors of the JSON element serializers, which the
            // file-level suppression makes reachable.
            7 -> JsonPrimitiveSerializer.descriptor
            8 -> JsonNullSerializer.descriptor
            9 -> JsonLiteralSerializer.descriptor
            10 -> JsonObjectSerializer.descriptor
            else -> JsonArraySerializer.descriptor
        }
    }
}
