/*
 * Holds the editable state of one lesson and its occurrences for an edit screen, and saves it to a
 * local planner timetable or to a collaborative timetable. Form fields are MutableLiveData.
 * Derived LiveData chains switch from the selected planner and timetable ids to repository
 * LiveData and combine them with the occurrence list. Occurrence setters copy the list, change its
 * first entry in place and assign the list back. Either loadLessonById or createNewOccurrence must
 * fill occurrences first, because nearly every setter returns early while it is null, and
 * saveLesson also needs the lessonId that a load sets.
 */
package app.quarotro

import android.app.Application

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.RecurringPattern
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Timetable

import scheduling.ScheduleUtils

import repository.CollaborativeTimetableRepository
import ik.HolidayRepo
import ik.LessonOccurrenceRepo
import ik.LessonRepo
import ik.PlannerRepo
import ik.SubjectRepo
import ik.TeacherRepo
import ik.TimetableRepo

import util.combine2
import util.combine3
import util.combine4
import util.toTimeOfDay

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.util.UUID

class LessonCommitViewModel(
    application: Application,
    private val plannerRepository: PlannerRepo,
    private val timetableRepository: TimetableRepo,
    private val collaborativeTimetableRepository: CollaborativeTimetableRepository,
    private val lessonRepository: LessonRepo,
    private val lessonOccurrenceRepository: LessonOccurrenceRepo,
    private val subjectRepository: SubjectRepo,
    private val teacherRepository: TeacherRepo,
    private val holidayRepository: HolidayRepo
) : AndroidViewModel(application) {

    /**
     * Set only by applyLesson. saveLesson returns false while it is null, so an update needs a
     * prior loadLessonById that found the lesson.
     */
    private var lessonId: String? = null
    /**
     * These plain fields, through position, are seeds that createNewOccurrence copies onto a new
     * occurrence when they are non-null. Changing them later does not touch the occurrence list.
     */
    private var startDate: LocalDate? = null
    private var startTime: Long? = null
    private var endTime: Long? = null
    private var count: Int? = null
    private var position: Int? = null

    /**
     * Starts as true and becomes false only when a loaded lesson has no subject.
     */
    private val hasSubject = MutableLiveData(true)
    private val subjectId = MutableLiveData<String?>()
    private val lessonName = MutableLiveData<String>()
    /**
     * The first entry is the occurrence that every single-occurrence setter edits. The list stays
     * null until a load or createNewOccurrence assigns it.
     */
    private val occurrences = MutableLiveData<List<LessonOccurrence>>()
    /**
     * Default color for a new lesson, replaced by the lesson's own color in applyLesson.
     */
    private val color = MutableLiveData(
        ContextCompat.getColor(application, R.color.classic_amber)
    )
    private val location = MutableLiveData<String>()
    private val description = MutableLiveData<String>()
    /**
     * Only names are kept. selectedTeachers resolves them back to Teacher objects by matching
     * name.
     */
    private val teacherNames = MutableLiveData<List<String>?>()

    // Written by PatternLabelUpdater
    internal val patternTypeLabels =
        MutableLiveData<Map<RecurringPattern.TypeLabel, String>>()

    /**
     * Re-queries the planner each time the selected planner id changes.
     */
    private val planner =
        plannerRepository.getSelectedPlannerIdLiveData().switchMap { plannerId ->
            plannerRepository.getPlannerLiveData(plannerId)
        }

    /**
     * PlannerQuery's id field holds the timetable id here and the subject id in
     * plannerSubjectQuery.
     */
    private val plannerTimetableQuery =
        combine2(planner, timetableRepository.getSelectedTimetableIdLiveData()) { selectedPlanner, timetableId ->
            PlannerQuery(selectedPlanner, timetableId)
        }

    private val plannerSubjectQuery = combine2(planner, subjectId) { selectedPlanner, selectedSubjectId ->
        PlannerQuery(selectedPlanner, selectedSubjectId)
    }

    /**
     * No repository is queried unless both the planner id and the timetable id are known.
     */
    private val timetable = plannerTimetableQuery.switchMap { query ->
        val plannerId = query.planner?.id
        val timetableId = query.id
        if (plannerId != null && timetableId != null) {
            timetableRepository.getTimetableLiveData(plannerId, timetableId)
        } else {
            null
        }
    }

    /**
     * The collaborative timetable is looked up by the timetable id alone, and its flow is
     * converted to LiveData.
     */
    private val collaborativeTimetable = plannerTimetableQuery.switchMap { query ->
        query.id?.let { timetableId ->
            collaborativeTimetableRepository.getTimetableFlow(timetableId).asLiveData()
        }
    }

    private val holidays = planner.switchMap { selectedPlanner ->
        selectedPlanner?.id?.let { holidayRepository.getHolidaysLiveData(it) }
    }

    private val subjects = planner.switchMap { selectedPlanner ->
        selectedPlanner?.id?.let { subjectRepository.getSubjects(it) }
    }

    /**
     * A map of subjects. subjectChoices uses only its values.
     */
    private val collaborativeSubjects = collaborativeTimetable.map {
        it?.subjects
    }

    private val subject = plannerSubjectQuery.switchMap { query ->
        val plannerId = query.planner?.id
        val selectedSubjectId = query.id
        if (plannerId != null && selectedSubjectId != null) {
            subjectRepository.getSubject(plannerId, selectedSubjectId)
        } else {
            null
        }
    }

    // Subjects of the collaborative timetable take precedence over the planner's own
    private val subjectChoices =
        combine2(subjects, collaborativeSubjects) { subjectList, subjectMap ->
            subjectList to subjectMap
        }.map { (subjectList, subjectMap) ->
            subjectMap?.values?.toList() ?: subjectList ?: emptyList()
        }

    /**
     * Teachers of the selected planner, or no source while no planner is selected.
     */
    private val teachers = planner.switchMap { selectedPlanner ->
        selectedPlanner?.id?.let { teacherRepository.getTeachers(it) }
    }

    /**
     * Keeps each planner teacher whose name is in teacherNames, so two teachers sharing a selected
     * name are both kept. When there is no teacher list, the result is empty.
     */
    private val selectedTeachers = combine2(teacherNames, teachers) { names, items ->
        items?.filter { teacher -> names != null && names.contains(teacher.name) } ?: emptyList()
    }

    /**
     * Like currentOccurrence, this tracks the first occurrence, which is the one the setters edit.
     */
    private val primaryOccurrence = occurrences.map {
        it.firstOrNull()
    }

    /**
     * The local timetable wins whenever both timetables are present.
     */
    private val activeTimetable = combine2(timetable, collaborativeTimetable) { local, collaborative ->
        local ?: collaborative
    }

    private val currentOccurrence = occurrences.map {
        it.firstOrNull()
    }

    private val occurrenceDate = occurrences.map {
        it.firstOrNull()?.date
    }

    /**
     * Defaults to true when the list is empty.
     */
    private val occurrenceActive = occurrences.map {
        it.firstOrNull()?.active ?: true
    }

    private val occurrenceStartTime = occurrences.map {
        it.firstOrNull()?.startTime
    }

    private val occurrenceEndTime = occurrences.map {
        it.firstOrNull()?.endTime
    }

    private val occurrencePosition = occurrences.map {
        it.firstOrNull()?.position
    }

    private val occurrenceCount = occurrences.map {
        it.firstOrNull()?.count
    }

    /**
     * Pairs the occurrences with the local timetable only, unlike activeTimetable.
     */
    private val timetableWithOccurrences = combine2(timetable, occurrences) { first, second ->
        TimetableOccurrences(first, second)
    }

    /**
     * Emits null until a local or collaborative timetable is known. The first occurrence's pattern
     * is passed on as it is, possibly null.
     */
    private val recurrenceState =
        combine4(timetable, collaborativeTimetable, occurrenceActive, currentOccurrence) { local, collaborative, active, occurrence ->
            val selected = local ?: collaborative
            if (selected != null && active != null) {
                RecurrenceState(selected, active, occurrence?.pattern)
            } else {
                null
            }
        }

    /**
     * The start slot pairs the schedule with the start time and position. endSlot pairs it with
     * the end time and count.
     */
    private val startSlot =
        combine3(activeTimetable, occurrenceStartTime, occurrencePosition) { input, time, slot ->
            TimeSlotState(input?.schedule, time, slot)
        }

    private val endSlot =
        combine3(activeTimetable, occurrenceEndTime, occurrenceCount) { input, time, slot ->
            TimeSlotState(input?.schedule, time, slot)
        }

    private val timetableOccurrence = combine2(activeTimetable, primaryOccurrence) { input, occurrence ->
        TimetableOccurrence(input, occurrence)
    }

    /**
     * Looks the subject id up in whichever list subjectChoices currently offers. The result is
     * null when the id is null or is not in that list.
     */
    private val selectedSubject =
        combine2(subjectId, getSubjectChoices()) { id, subjectList ->
            id to subjectList
        }.map { (id, subjectList) ->
            subjectList?.firstOrNull { it.id == id }
        }

    /**
     * The index comes from occurrences.value and equality. For a list [A, B, C], A is marked false
     * and B and C true, matching removeOccurrence, which refuses index 0.
     */
    private val occurrenceState =
        combine3(occurrences, activeTimetable, holidays) { occurrencesList, input, holidayList ->
            // Every occurrence except the first one may be removed
            val items = occurrencesList?.map { occurrence ->
                OccurrenceItem(occurrence, (occurrences.value?.indexOf(occurrence) ?: 0) > 0)
            }
            OccurrenceListState(items, input, holidayList)
        }

    private val subjectTeachers = selectedSubject.map {
        it?.teachers?.toList()
    }

    /**
     * Explicitly chosen teachers win. When none match, the selected subject's teachers are used.
     * For example, an empty teacherNames with a subject that has two teachers yields those two.
     */
    private val effectiveTeachers = combine2(selectedTeachers, subjectTeachers) { items, fallback ->
        if (items != null && items.isNotEmpty()) items else fallback
    }

    /**
     * For the lifetime of viewModelScope, each change of the first occurrence's interval (0 when
     * there is no occurrence or no pattern) is handed to PatternLabelUpdater, which rewrites
     * patternTypeLabels.
     */
    init {
        viewModelScope.launch {
            currentOccurrence
                .map { occurrence -> occurrence?.pattern?.interval ?: 0 }
                .asFlow()
                .collect(PatternLabelUpdater(this@LessonCommitViewModel, application))
        }
    }

    fun getSelectedSubject() = selectedSubject

    fun getEffectiveTeachers() = effectiveTeachers

    fun getSubjectChoices() = subjectChoices

    fun getTeachers() = teachers

    fun getOccurrenceEndTime() = occurrenceEndTime

    fun getEndSlot() = endSlot

    fun getStartSlot() = startSlot

    fun getOccurrenceStartTime() = occurrenceStartTime

    fun getActiveTimetable() = activeTimetable

    fun getTimetableOccurrence() = timetableOccurrence

    fun getTimetableWithOccurrences() = timetableWithOccurrences

    fun getRecurrenceState() = recurrenceState

    fun getLessonName(): LiveData<String> = lessonName

    fun getHasSubject(): LiveData<Boolean> = hasSubject

    fun getColor(): LiveData<Int> = color

    fun getPatternTypeLabels(): LiveData<Map<RecurringPattern.TypeLabel, String>> = patternTypeLabels

    fun getDescription(): LiveData<String> = description

    fun getCurrentOccurrence() = currentOccurrence

    fun getOccurrences(): LiveData<List<LessonOccurrence>> = occurrences

    fun getOccurrenceState() = occurrenceState

    fun getLocation(): LiveData<String> = location

    fun getEndTime(): Long? {
        return endTime
    }

    fun getPosition(): Int? {
        return position
    }

    fun getStartDate(): LocalDate? {
        return startDate
    }

    fun getStartTime(): Long? {
        return startTime
    }

    fun getCount(): Int? {
        return count
    }

    fun setCount(count: Int?) {
        this.count = count
    }

    fun setPosition(position: Int?) {
        this.position = position
    }

    /**
     * Clamps the value into the time-of-day range. A value below LocalTime.MIN becomes MIN, and a
     * value above LocalTime.MAX becomes MAX.
     */
    fun setStartTime(startTime: Long?) {
        this.startTime = startTime
            ?.coerceAtLeast(LocalTime.MIN.toTimeOfDay())
            ?.coerceAtMost(LocalTime.MAX.toTimeOfDay())
    }

    /**
     * Same clamping as setStartTime.
     */
    fun setEndTime(endTime: Long?) {
        this.endTime = endTime
            ?.coerceAtLeast(LocalTime.MIN.toTimeOfDay())
            ?.coerceAtMost(LocalTime.MAX.toTimeOfDay())
    }

    fun setStartDate(date: LocalDate?) {
        this.startDate = date
    }

    fun setHasSubject(hasSubject: Boolean) {
        this.hasSubject.value = hasSubject
    }

    fun setSubjectId(subjectId: String) {
        this.subjectId.value = subjectId
    }

    /**
     * A null id makes the subject query drop its source, and selectedSubject becomes null.
     */
    fun clearSubjectId() {
        this.subjectId.value = null
    }

    fun setColor(color: Int) {
        this.color.value = color
    }

    /**
     * Only the names are stored, so teachers are re-resolved against the planner's teacher list.
     */
    fun setTeachers(teachers: List<Teacher>) {
        teacherNames.value = teachers.map { it.name }
    }

    /**
     * Acts only on a WEEKLY pattern of the first occurrence. Days are stored as DayOfWeek values 1
     * to 7. For example, {1, 3} toggled with WEDNESDAY becomes {1}, and toggling again gives {1,
     * 3}. Removing the last day stores null, not an empty set.
     */
    fun toggleRepeatDay(dayOfWeek: DayOfWeek) {
        // The copy shares its occurrence objects. Assigning it back to occurrences is what
        // notifies observers of the in-place change.
        val list = occurrences.value?.toMutableList() ?: return
        val occurrence = list.firstOrNull() ?: return
        val pattern = occurrence.pattern ?: return
        if (pattern.type != RecurringPattern.TypeLabel.WEEKLY) return

        val days = pattern.weekDays?.toMutableSet() ?: linkedSetOf()
        if (!days.remove(dayOfWeek.value)) {
            days.add(dayOfWeek.value)
        }
        pattern.weekDays = if (days.isEmpty()) null else days
        occurrences.value = list
    }

    /**
     * Removes the end date of the first occurrence's pattern, if there is one.
     */
    fun clearRepeatEnd() {
        val list = occurrences.value?.toMutableList() ?: return
        list.firstOrNull()?.pattern?.endDate = null
        occurrences.value = list
    }

    /**
     * Checks the index against the local timetable only, and does nothing without it. With a
     * dayCount of 5, index 4 is stored and index 5 is ignored.
     */
    fun setOccurrenceIndex(index: Int) {
        val currentTimetable = timetable.value ?: return
        val list = occurrences.value?.toMutableList() ?: return
        if (index < currentTimetable.dayCount) {
            list.firstOrNull()?.dayIndex = index
            occurrences.value = list
        }
    }

    fun setRepeatEndDate(endDate: LocalDate) {
        val list = occurrences.value?.toMutableList() ?: return
        list.firstOrNull()?.pattern?.endDate = endDate
        occurrences.value = list
    }

    fun setRepeatInterval(interval: Int) {
        val list = occurrences.value?.toMutableList() ?: return
        list.firstOrNull()?.pattern?.interval = interval
        occurrences.value = list
    }

    fun setOccurrencePattern(pattern: RecurringPattern?) {
        val list = occurrences.value?.toMutableList() ?: return
        list.firstOrNull()?.pattern = pattern
        occurrences.value = list
    }

    /**
     * Keeps an existing pattern, yet still reassigns the list, so observers fire either way.
     */
    fun setPatternIfMissing(pattern: RecurringPattern) {
        val list = occurrences.value?.toMutableList() ?: return
        val occurrence = list.firstOrNull()
        if (occurrence != null && occurrence.pattern == null) {
            occurrence.pattern = pattern
        }
        occurrences.value = list
    }

    /**
     * Stores the end time without clamping or comparing it to the start.
     */
    fun setOccurrenceEndTime(value: Long) {
        val list = occurrences.value?.toMutableList() ?: return
        if (list.isEmpty()) return
        list[0].endTime = value
        occurrences.value = list
    }

    // Moves the end time along with the start time, as long as it stays within the day
    fun setOccurrenceStartTime(value: Long) {
        val list = occurrences.value?.toMutableList() ?: return
        if (list.isEmpty()) return
        // Delta is null when the occurrence had no start time, and then the end time is left
        // alone.
        val delta = list[0].startTime?.let { value - it }
        list[0].startTime = value
        val end = list[0].endTime
        if (end != null && delta != null) {
            // Example: start 100 moved to 150 with end 300 gives end 350. If the shifted end falls
            // below 0 or past LocalTime.MAX, the end keeps its old value.
            val newEnd = end + delta
            if (newEnd >= 0L && newEnd <= LocalTime.MAX.toTimeOfDay()) {
                list[0].endTime = newEnd
            }
        }
        occurrences.value = list
    }

    fun setOccurrenceWeekIndex(index: Int) {
        val list = occurrences.value?.toMutableList() ?: return
        if (list.isEmpty()) return
        list[0].weekIndex = index
        occurrences.value = list
    }

    fun setOccurrenceDate(date: LocalDate) {
        val list = occurrences.value?.toMutableList() ?: return
        if (list.isEmpty()) return
        list[0].date = date
        occurrences.value = list
    }

    fun setOccurrenceCount(count: Int) {
        val list = occurrences.value?.toMutableList() ?: return
        if (list.isEmpty()) return
        list[0].count = count
        occurrences.value = list
    }

    fun setOccurrencePosition(position: Int) {
        val list = occurrences.value?.toMutableList() ?: return
        if (list.isEmpty()) return
        list[0].position = position
        occurrences.value = list
    }

    /**
     * Does nothing on an empty list, apart from reassigning it.
     */
    fun setOccurrenceActive(active: Boolean) {
        val list = occurrences.value?.toMutableList() ?: return
        list.firstOrNull()?.active = active
        occurrences.value = list
    }

    /**
     * Replaces the entry with a matching id, or appends the occurrence when the id is absent. A
     * null list becomes a one-element list.
     */
    fun replaceOccurrence(occurrenceId: String, occurrence: LessonOccurrence) {
        val list = occurrences.value?.toMutableList()
        if (list == null) {
            occurrences.value = mutableListOf(occurrence)
        } else {
            val index = list.indexOfFirst { it.id == occurrenceId }
            if (index >= 0) {
                list[index] = occurrence
            } else {
                list.add(occurrence)
            }
            occurrences.value = list
        }
    }

    /**
     * Returns true only when the list changed. Index 0 and absent items (index -1) are refused.
     * Matching uses equality, so the first equal entry is the one removed.
     */
    fun removeOccurrence(occurrence: LessonOccurrence): Boolean {
        val list = occurrences.value?.toMutableList() ?: return false
        if (list.indexOf(occurrence) > 0 && list.remove(occurrence)) {
            occurrences.value = list
            return true
        }
        return false
    }

    /**
     * For non-SHIFT timetables, the walk starts from the week start of that date and steps
     * forward a day at a time until the weekday matches. Weekdays cycle, so this takes at most six
     * steps. SHIFT timetables take the date as given.
     */
    fun alignOccurrenceToWeekday(date: LocalDate) {
        val list = occurrences.value?.toMutableList() ?: return
        if (list.isEmpty()) return
        // A null timetable is treated like a non-SHIFT one.
        val currentTimetable = activeTimetable.value
        if (currentTimetable?.type != Timetable.TimetableType.SHIFT) {
            val settings = ScheduleUtils.getWeekSettings(getApplication<Application>())
            // The week start is taken from the occurrence's current date, not from the passed
            // date. Only the passed date's weekday is used, so the occurrence stays in its own
            // week.
            var alignedDate = list[0].date.with(settings.startOfWeekAdjuster)
            while (alignedDate.dayOfWeek != date.dayOfWeek) {
                alignedDate = alignedDate.plusDays(1L)
            }
            list[0].date = alignedDate
        } else {
            list[0].date = date
        }
        occurrences.value = list
    }

    /**
     * The label is matched against the label values, so it must be one of the texts in
     * patternTypeLabels. Any other label clears the pattern.
     */
    fun setPatternTypeByLabel(label: String) {
        // If several types share the same label text, the first entry in map order wins.
        val type = patternTypeLabels.value
            ?.filter { it.value == label }
            ?.map { it.key }
            ?.firstOrNull()
        val list = occurrences.value?.toMutableList() ?: return
        val first = list.firstOrNull()
        if (type != null) {
            if (first != null) {
                val current = first.pattern
                if (current != null) {
                    current.type = type
                }
                // An existing pattern only has its type changed. A missing one is created with the
                // chosen type.
                first.pattern = current ?: RecurringPattern(type, 0)
            }
        } else {
            first?.pattern = null
        }
        occurrences.value = list
    }

    /**
     * Looks for a local timetable by planner key, then for a collaborative one by the selected
     * timetable id. Returns false when neither is found, when no lesson is loaded, or when there
     * are no occurrences. Otherwise it writes copies of the occurrences.
     */
    suspend fun saveLesson(lesson: Lesson): Boolean {
        val plannerId = plannerRepository.key
        val timetableId = timetableRepository.getSelectedTimetableId()
        val timetable: Timetable = timetableRepository.getTimetable(plannerId)
            ?: collaborativeTimetableRepository.getCollaborativeTimetable(timetableId)
            ?: return false
        val id = lessonId ?: return false
        lesson.id = id
        lesson.timetable = timetable
        // Copies the effective teachers into a new list. When effectiveTeachers has no value, the
        // lesson's teachers become null.
        lesson.teachers = effectiveTeachers.value?.let { ArrayList<Teacher>().apply { addAll(it) } }
        val currentOccurrences = occurrences.value ?: return false
        // Copies are made so the edited list keeps its objects unchanged while lessonId is stamped
        // on the saved ones.
        val updated = currentOccurrences.map { occurrence ->
            val copy = LessonOccurrence(occurrence)
            copy.lessonId = lesson.id
            copy
        }
        if (timetable is CollaborativeTimetable) {
            val fullLesson = CollaborativeLesson(lesson)
            val collaborativeOccurrences = updated.map { occurrence ->
                CollaborativeLessonOccurrence(occurrence)
            }
            // Ids of this lesson's occurrences currently held in the repository are passed along
            // with the new ones to the collaborative update.
            val existing = collaborativeTimetableRepository.lessonOccurrences.value.filter {
                it.lessonId == fullLesson.id
            }
            return lessonRepository.updateCollaborativeLesson(
                fullLesson,
                collaborativeOccurrences,
                existing.map { it.id }
            )
        }
        // Occurrences are replaced only after the lesson update reports success, so a failed
        // update leaves them untouched.
        return if (lessonRepository.updateLesson(lesson)) {
            lessonOccurrenceRepository.replaceOccurrences(updated, lesson)
        } else {
            false
        }
    }

    /**
     * Requires a selected planner, a timetable (local or collaborative) and an occurrence list,
     * returning false otherwise. Each save gets a fresh random id.
     */
    suspend fun saveNewLesson(lesson: Lesson): Boolean {
        val plannerId = plannerRepository.getPlanner(plannerRepository.key)?.id ?: return false
        val timetableId = timetableRepository.getSelectedTimetableId()
        val timetable: Timetable = timetableRepository.getTimetable(plannerId, timetableId)
            ?: collaborativeTimetableRepository.getCollaborativeTimetable(timetableId)
            ?: return false
        val newId = UUID.randomUUID().toString()
        lesson.id = newId
        lesson.timetable = timetable
        lesson.teachers = effectiveTeachers.value?.let { ArrayList<Teacher>().apply { addAll(it) } }
        val currentOccurrences = occurrences.value ?: return false
        val occurrencesCopy = currentOccurrences.map { occurrence ->
            val copy = LessonOccurrence(occurrence)
            copy.lessonId = lesson.id
            // For WEEKLY timetables a negative day index, such as the -1 createNewOccurrence uses
            // without a timetable, becomes 0.
            if (timetable.type == Timetable.TimetableType.WEEKLY) {
                copy.dayIndex = copy.dayIndex.coerceAtLeast(0)
            }
            copy
        }
        if (timetable is CollaborativeTimetable) {
            val fullLesson = CollaborativeLesson(lesson)
            val collaborativeOccurrences = occurrencesCopy.map { occurrence ->
                CollaborativeLessonOccurrence(occurrence)
            }
            return lessonRepository.insertCollaborativeLesson(fullLesson, collaborativeOccurrences) != null
        }
        // The repository returns the id under which the lesson was stored. The lesson and the
        // occurrences are copied again with that id before their occurrences are written.
        val insertedId = lessonRepository.insertLesson(lesson) ?: return false
        val insertedLesson = Lesson(lesson)
        insertedLesson.id = insertedId
        val insertedOccurrences = occurrencesCopy.map { occurrence ->
            val copy = LessonOccurrence(occurrence)
            copy.lessonId = insertedId
            copy
        }
        return lessonOccurrenceRepository.replaceOccurrences(insertedOccurrences, insertedLesson)
    }

    /**
     * Returns the Job so a caller can wait for the load. On the local path, occurrences are set
     * even when the lesson is not found. On the collaborative path, a missing lesson yields an
     * empty list, so the setters have a list to work on.
     */
    fun loadLessonById(lessonId: String): Job {
        return viewModelScope.launch {
            val timetable = timetableRepository.getTimetable(plannerRepository.key)
            if (timetable != null) {
                lessonRepository.findLesson(timetable.id, lessonId)?.let(::applyLesson)
                occurrences.value = lessonOccurrenceRepository.getOccurrences(lessonId)
            } else {
                val lesson = collaborativeTimetableRepository.getLesson(lessonId)
                if (lesson != null) {
                    applyLesson(lesson)
                    occurrences.value = lesson.occurrences ?: emptyList()
                } else {
                    occurrences.value = emptyList()
                }
            }
        }
    }

    /**
     * Builds one occurrence dated today, with a day index computed from the resolved timetable, or
     * -1 without one. The seeds are applied on top, and the result replaces the whole occurrence
     * list.
     */
    fun createNewOccurrence(): Job {
        return viewModelScope.launch {
            val plannerValue = plannerRepository.getPlanner(plannerRepository.key)
            val holidayList = plannerValue?.id?.let { holidayRepository.getHolidays(it) }
            val settings = ScheduleUtils.getWeekSettings(getApplication<Application>())
            val localTimetable = plannerValue?.id?.let { timetableRepository.getTimetable(it) }
            val collaborative = collaborativeTimetableRepository.getCollaborativeTimetable(
                timetableRepository.getSelectedTimetableId()
            )
            val timetable = localTimetable ?: collaborative
            val now = LocalDate.now()
            val index = if (timetable != null) {
                ScheduleUtils.getDayIndex(now, timetable, settings, holidayList ?: emptyList())
            } else {
                -1
            }
            val occurrence = LessonOccurrence(
                UUID.randomUUID().toString(), null, now, index, -1, null, null, null, null,
                position = null, count = null
            )
            val date = getStartDate()
            if (date != null) {
                occurrence.date = date
                // Day and week indexes are recomputed for a seeded date only when both the
                // timetable and the holiday list exist. Otherwise the day index computed for today
                // is kept.
                if (timetable != null && holidayList != null) {
                    occurrence.dayIndex = ScheduleUtils.getDayIndex(date, timetable, settings, holidayList)
                    occurrence.weekIndex = ScheduleUtils.getWeekIndex(date, timetable, holidayList)
                }
            }
            getStartTime()?.let { value -> occurrence.startTime = value }
            getEndTime()?.let { value -> occurrence.endTime = value }
            getCount()?.let { value -> occurrence.count = value }
            getPosition()?.let { value -> occurrence.position = value }
            occurrences.value = listOf(occurrence)
        }
    }

    /**
     * Null name, location and description become empty strings, and teachers are reduced to their
     * names.
     */
    private fun applyLesson(lesson: Lesson) {
        lessonId = lesson.id
        hasSubject.value = lesson.subject != null
        subjectId.value = lesson.subject?.id
        lessonName.value = lesson.name ?: ""
        color.value = lesson.color
        location.value = lesson.location ?: ""
        description.value = lesson.description ?: ""
        teacherNames.value = lesson.teachers?.map { it.name }
    }

    /**
     * Pairs a planner with an id that is either a timetable id or a subject id, depending on the
     * chain.
     */
    private inner class PlannerQuery(val planner: Planner?, val id: String?)
}
