package z9.drivers.korelock.api.om

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object KoreLockJson {

    // Nulls are not serialized: a PUT leaves the fields it does not name unchanged
    fun buildGson(): Gson = GsonBuilder().create()
}
