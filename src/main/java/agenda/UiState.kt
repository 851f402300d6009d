package agenda

import java.time.LocalDate
import viewmodel.AgendaViewModel
import zalbevik.android.gradehelper.realm.AgendaEvent

/** What the list, the board and the detail pane show. */
data class UiState(
    val filter: AgendaViewModel.Filter,
    val eventTypes: Map<String?, Int?>,
    val courses: Map<String?, Int?>,
    val list: List<AgendaEvent?>,
    val event: AgendaEvent?
)

/** The filter with the date the list is scrolled to. */
data class DatePair(val filter: AgendaViewModel.Filter?, val localDate: LocalDate?)
