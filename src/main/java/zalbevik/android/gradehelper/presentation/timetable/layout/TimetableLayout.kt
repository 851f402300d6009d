package zalbevik.android.gradehelper.presentation.timetable.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/** A week laid out as 7 equal day columns. */
class TimetableLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val columns = List(7) {
        LinearLayout(context).apply { orientation = VERTICAL }
            .also { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    /** Replaces every column's rows: one TextView per entry of that day; missing days stay empty. */
    fun setEntries(week: List<List<String>>) {
        columns.forEachIndexed { day, column ->
            column.removeAllViews()
            week.getOrNull(day)?.forEachIndexed { index, entry ->
                column.addView(TextView(context).apply { text = entry; setOnClickListener { onEntryClick?.invoke(day, index) } })
            }
        }
    }

    private var onEntryClick: ((day: Int, index: Int) -> Unit)? = null

    /** Called with the day column and the row of a tapped entry. */
    fun setOnEntryClickListener(listener: (day: Int, index: Int) -> Unit) {
        onEntryClick = listener
    }
}
