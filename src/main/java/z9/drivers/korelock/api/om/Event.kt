/*
 * Holds one lock event as read by Gson. Each property is bound to a snake_case JSON key through
 * @SerializedName. The timestamp goes through its own adapter instead of Gson's default Date
 * handling.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only id, occurredAt and type are declared non-null; every other property defaults to null, so
 * the Kotlin constructor can be called with just those three. The property credentialGrantId reads
 * the JSON key credential_holder_grant_id.
 */
data class Event(
    @SerializedName("id") val id: String,
    @SerializedName("occurred_at")
    @JsonAdapter(DateTimeToSecondWithTimeZoneJsonAdapter::class)
    val occurredAt: Date,
    @SerializedName("type") val type: String,
    @SerializedName("action") val action: String? = null,
    @SerializedName("method") val method: String? = null,
    @SerializedName("source_type") val sourceType: String? = null,
    @SerializedName("source_name") val sourceName: String? = null,
    @SerializedName("pin") val pin: String? = null,
    @SerializedName("card_number") val cardNumber: String? = null,
    @SerializedName("lock_id") val lockId: String? = null,
    @SerializedName("credential_holder_id") val credentialHolderId: String? = null,
    @SerializedName("credential_holder_external_uuid") val credentialHolderExternalUuid: String? = null,
    @SerializedName("credential_holder_grant_id") val credentialGrantId: String? = null,
    @SerializedName("credential_holder_grant_external_uuid") val credentialHolderGrantExternalUuid: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("smart_pin") val smartPin: String? = null
)
