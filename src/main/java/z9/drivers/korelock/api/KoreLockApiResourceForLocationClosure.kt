/*
 * Gives Gson the full ArrayList<Location> type for deserializing JSON arrays of locations.
 */
package z9.drivers.korelock.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.korelock.api.om.Location

class KoreLockApiResourceForLocationClosure internal constructor() : TypeToken<ArrayList<Location>>()
