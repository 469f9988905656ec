/*
 * Generic list response: its items plus metadata.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class ListResult<T>(
    @SerializedName("items") val items: ArrayList<T>,
    @SerializedName("metadata") val metadata: ListMetadata
)
