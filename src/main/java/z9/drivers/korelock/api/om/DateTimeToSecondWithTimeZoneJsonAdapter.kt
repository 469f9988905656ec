/*
 * Gson adapter for a Date that writes an ISO-8601 UTC string cut to whole seconds and reads back
 * any ISO string that has an offset.
 */
package z9.drivers.korelock.api.om

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date

// ISO-8601 with offset, e.g. "2024-05-01T10:15:30+02:00" or "2024-05-01T08:15:30Z"; written in UTC
class DateTimeToSecondWithTimeZoneJsonAdapter : TypeAdapter<Date>() {

    override fun write(out: JsonWriter, value: Date?) {
        if (value == null) {
            out.nullValue()
        } else {
            // Milliseconds are dropped, so 10:15:30.999 UTC is written ending in T10:15:30Z.
            out.value(value.toInstant().truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
        }
    }

    override fun read(reader: JsonReader): Date? {
        // A JSON null has to be consumed with nextNull so that the reader moves past it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // The offset is applied, so 10:15:30+02:00 reads as 08:15:30 UTC; a string without an
        // offset makes parse throw.
        return Date.from(OffsetDateTime.parse(reader.nextString()).toInstant())
    }
}
