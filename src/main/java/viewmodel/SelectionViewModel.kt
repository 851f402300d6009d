/*
 * select looks up an event by id in viewModelScope and publishes the result through selectedEvent,
 * which is set to null when no planner key is set.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ik.EventRepo
import ik.PlannerRepo
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.realm.AgendaEvent

/** The event a detail pane shows. */
class SelectionViewModel(
    application: Application,
    private val plannerRepository: PlannerRepo,
    private val eventRepository: EventRepo
) : AndroidViewModel(application) {

    /**
     * Stays null until the first select finishes.
     */
    val selectedEvent = MutableLiveData<AgendaEvent?>(null)

    fun select(id: String) {
        viewModelScope.launch {
            // The planner key is read on each call. Each call launches its own coroutine, so when
            // calls overlap, the one that finishes last sets the value.
            selectedEvent.value = plannerRepository.key?.let { eventRepository.getEntry(it, id) }
        }
    }
}

/**
 * Builds a SelectionViewModel whatever modelClass is requested; the unchecked cast is not verified
 * here.
 */
class SelectionViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepo,
    private val eventRepository: EventRepo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SelectionViewModel(application, plannerRepository, eventRepository) as T
}
