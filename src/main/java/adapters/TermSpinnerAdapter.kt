package adapters

import android.content.Context
import android.widget.ArrayAdapter
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication

/** The term spinner: "All terms" (id -1) first when [includeAll], then the terms in the given order. */
class TermSpinnerAdapter(context: Context, private val includeAll: Boolean) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item) {
    private var ids = emptyList<Long>()

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    fun setTerms(terms: List<Term>) {
        ids = (if (includeAll) listOf(-1L) else emptyList()) + terms.map { it.id }
        clear()
        if (includeAll) add(context.getString(R.string.label_all_terms))
        addAll(terms.map { it.getDisplayName(context, MyApplication.getLocale(context)) })
    }

    fun getTermId(position: Int): Long? = ids.getOrNull(position)

    /** The row of [termId]; the first row when it is not listed. */
    fun getPosition(termId: Long): Int = ids.indexOf(termId).coerceAtLeast(0)
}
