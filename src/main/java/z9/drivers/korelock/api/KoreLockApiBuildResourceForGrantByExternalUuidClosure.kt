/*
 * Captures the generic type ArrayList<Grant> so Gson can deserialize JSON arrays of grants.
 */
package z9.drivers.korelock.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.korelock.api.om.Grant

class KoreLockApiBuildResourceForGrantByExternalUuidClosure internal constructor() : TypeToken<ArrayList<Grant>>()
