/*
 * Keeps the erased type ArrayList<HolidaySchedule> at runtime so Gson can parse JSON arrays.
 */
package z9.drivers.korelock.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.korelock.api.om.HolidaySchedule

class KoreLockApiResourceForHolidayScheduleClosure internal constructor() : TypeToken<ArrayList<HolidaySchedule>>()
