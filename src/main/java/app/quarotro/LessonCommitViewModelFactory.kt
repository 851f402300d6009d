/*
 * Ignores the requested model class and always builds a LessonCommitViewModel, reading the
 * application's eight repositories at each create call.
 */
package app.quarotro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import zalbevik.android.gradehelper.utilities.MyApplication

/** Builds the lesson editor's view model over the application's repositories. */
class LessonCommitViewModelFactory(private val app: MyApplication) : ViewModelProvider.Factory {

    /**
     * Unchecked because the same concrete type is returned whatever class is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LessonCommitViewModel(
        app,
        app.plannerRepository,
        app.timetableRepository,
        app.collaborativeTimetableRepository,
        app.lessonRepository,
        app.occurrenceRepository,
        app.subjectRepository,
        app.teacherRepository,
        app.holidayRepository
    ) as T
}
