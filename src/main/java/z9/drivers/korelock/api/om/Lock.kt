/*
 * Holds one lock's record as Gson maps it to and from JSON, with each property tied by
 * SerializedName to a snake_case key such as location_id. The two timestamp properties,
 * connectedAt and stateUpdatedAt, are converted through DateTimeToSecondJsonAdapter rather than
 * Gson's default Date handling.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * name and locationId are the only constructor arguments without defaults. All seventeen
 * properties take part in the generated equals, hashCode and copy.
 */
data class Lock(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName("location_id") val locationId: String,
    @SerializedName("serial_number") val serialNumber: String? = null,
    @SerializedName("alive") val alive: Boolean? = null,
    @SerializedName("pending_state") val pendingState: String? = null,
    @SerializedName("power_source") val powerSource: String? = null,
    @SerializedName("power_level") val powerLevel: Int? = null,
    @SerializedName("wifi_level") val wifiLevel: Int? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("model_code") val modelCode: String? = null,
    @SerializedName("antenna") val antenna: String? = null,
    @SerializedName("battery_voltage") val batteryVoltage: Int? = null,
    @SerializedName("firmware_version") val firmwareVersion: String? = null,
    @SerializedName("mac_address") val macAddress: String? = null,
    @SerializedName("connected_at") @JsonAdapter(DateTimeToSecondJsonAdapter::class) val connectedAt: Date? = null,
    @SerializedName("state_updated_at") @JsonAdapter(DateTimeToSecondJsonAdapter::class) val stateUpdatedAt: Date? = null,
)
