/*
 * Converts java.time values to and from kotlinx.serialization primitives so the realm model
 * classes can name them in @file:UseSerializers. Dates and date-times travel as ISO strings and
 * weekdays as ints. In each serializer, serialize and deserialize must use the primitive kind its
 * descriptor declares, so the three members change together.
 */
package zalbevik.android.gradehelper.realm

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a [LocalDate] as an ISO string, e.g. "2024-09-16". */
object LocalDateIso : KSerializer<LocalDate> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("java.time.LocalDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDate) =
        encoder.encodeString(DateTimeFormatter.ISO_LOCAL_DATE.format(value))

    /**
     * Any string not in ISO_LOCAL_DATE form, such as "16/09/2024", throws DateTimeParseException;
     * there is no fallback format.
     */
    override fun deserialize(decoder: Decoder): LocalDate =
        LocalDate.parse(decoder.decodeString(), DateTimeFormatter.ISO_LOCAL_DATE)
}

/** Writes a [LocalDateTime] as an ISO string, e.g. "2024-09-16T08:30:00". */
object LocalDateTimeIso : KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("java.time.LocalDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDateTime) =
        encoder.encodeString(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value))

    /**
     * Parsing also accepts the minutes-only form, for example "2024-09-16T08:30", because seconds
     * are optional in ISO_LOCAL_DATE_TIME.
     */
    override fun deserialize(decoder: Decoder): LocalDateTime =
        LocalDateTime.parse(decoder.decodeString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
}

/** Writes a [DayOfWeek] as its ISO number, 1 for Monday up to 7 for Sunday. */
object DayOfWeekIso : KSerializer<DayOfWeek> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("java.time.DayOfWeek", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: DayOfWeek) =
        encoder.encodeInt(value.value)

    /**
     * DayOfWeek.of throws DateTimeException for any number outside 1..7, for example 0.
     */
    override fun deserialize(decoder: Decoder): DayOfWeek =
        DayOfWeek.of(decoder.decodeInt())
}
