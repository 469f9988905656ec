/*
 * Supplies Gson with the generic ArrayList<Lock> type, which erasure would otherwise drop.
 */
package z9.drivers.korelock.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.korelock.api.om.Lock

class KoreLockApiResourceForLockClosure internal constructor() : TypeToken<ArrayList<Lock>>()
