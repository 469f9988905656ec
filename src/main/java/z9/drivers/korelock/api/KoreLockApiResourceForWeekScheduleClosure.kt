/*
 * Lets Gson read JSON arrays as ArrayList<WeekSchedule>; only this module may instantiate it.
 */
package z9.drivers.korelock.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.korelock.api.om.WeekSchedule

class KoreLockApiResourceForWeekScheduleClosure internal constructor() : TypeToken<ArrayList<WeekSchedule>>()
