package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

// The "metadata" object of a list page
data class ListMetadata(
    @SerializedName("has_more_items") val hasMoreItems: Boolean = false
)
