/*
 * Gson type token describing an ArrayList of Model for deserialization.
 */
package z9.drivers.korelock

import com.google.gson.reflect.TypeToken
import z9.drivers.korelock.api.om.Model

class Domain2KoreLockLoadModelsListTypeClosure internal constructor() : TypeToken<ArrayList<Model>>()
