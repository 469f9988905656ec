/*
 * Base for Gson adapters that keep a Date as an offset-free date-time string taken as UTC; a
 * subclass only supplies the pattern.
 */
package z9.drivers.korelock.api.om

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

// Reads and writes a Date as a UTC date-time without offset in the given pattern
abstract class UtcDateTimeJsonAdapter(pattern: String) : TypeAdapter<Date>() {

    /**
     * Without a zone, the formatter could not print an Instant.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC)

    override fun write(out: JsonWriter, value: Date?) {
        // Fields missing from the pattern are lost on write, such as milliseconds when the pattern
        // stops at seconds.
        if (value == null) out.nullValue() else out.value(formatter.format(value.toInstant()))
    }

    override fun read(reader: JsonReader): Date? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // The pattern needs both date and time fields, or LocalDateTime.parse throws.
        return Date.from(LocalDateTime.parse(reader.nextString(), formatter).toInstant(ZoneOffset.UTC))
    }
}
