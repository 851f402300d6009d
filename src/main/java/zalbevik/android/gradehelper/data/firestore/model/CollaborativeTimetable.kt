/*
 * Extends Timetable with the data of a shared timetable: a map of subjects, the owner's uid and
 * the member uids. The file-level UseSerializers make every LocalDate and DayOfWeek here serialize
 * through LocalDateIso and DayOfWeekIso. isOwner is false whenever ownerUid is null, since it
 * compares against a non-null uid.
 */
@file:UseSerializers(LocalDateIso::class, DayOfWeekIso::class)

package zalbevik.android.gradehelper.data.firestore.model

import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import zalbevik.android.gradehelper.realm.DayOfWeekIso
import zalbevik.android.gradehelper.realm.Hour
import zalbevik.android.gradehelper.realm.LocalDateIso
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable

/**
 * A timetable shared between users: its own [subjects] (by id), the [ownerUid] and the
 * [memberUids] of everyone who joined.
 */
@Serializable
class CollaborativeTimetable : Timetable {
    /**
     * Null when no subject map was given, which differs from an empty map.
     */
    val subjects: Map<String, Subject>?
    val ownerUid: String?
    val memberUids: List<String>

    /**
     * The first fifteen parameters go to Timetable unchanged and in order; only the last three are
     * kept by this class.
     */
    constructor(
        id: String,
        plannerId: String?,
        name: String,
        color: Int?,
        type: Timetable.TimetableType,
        mode: Timetable.OccurrenceMode,
        dayCount: Int,
        numberOfWeeks: Int,
        numberOfPeriods: Int?,
        startDate: LocalDate?,
        endDate: LocalDate?,
        currentWeekDate: LocalDate?,
        daysOfWeek: List<DayOfWeek>,
        schedule: List<Hour>,
        remoteId: String?,
        subjects: Map<String, Subject>?,
        ownerUid: String?,
        memberUids: List<String>
    ) : super(
        id, plannerId, name, color, type, mode, dayCount, numberOfWeeks, numberOfPeriods,
        startDate, endDate, currentWeekDate, daysOfWeek, schedule, remoteId
    ) {
        this.subjects = subjects
        this.ownerUid = ownerUid
        this.memberUids = memberUids
    }

    /** True when the user with [uid] owns this timetable. */
    fun isOwner(uid: String): Boolean = ownerUid == uid
}
