/*
 * Draws a copy of the current date header over the list. One header holder is made when the
 * decoration is built, then rebound and redrawn on every frame.
 */
package decoration

import agenda.AgendaListAdapter
import android.graphics.Canvas
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView

/** Keeps the date header of the top row drawn at the top of the list; the next header pushes it up. */
class AgendaHeaderDecoration(recyclerView: RecyclerView, private val adapter: AgendaListAdapter) :
    RecyclerView.ItemDecoration() {
    private val header = adapter.onCreateViewHolder(recyclerView, AgendaListAdapter.TYPE_HEADER)

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val top = parent.getChildAt(0) ?: return
        val position = parent.getChildAdapterPosition(top)
        // Nothing is drawn when the top row has no adapter position or no date.
        if (position == RecyclerView.NO_POSITION || adapter.getDateAt(position) == null) return
        adapter.onBindViewHolder(header, adapter.getSectionIndex(position))
        val view = header.itemView
        view.measure(
            MeasureSpec.makeMeasureSpec(parent.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        // Laid out at its own origin, because this view is never attached to the list.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val next = parent.getChildAt(1)
        val pushed = next != null && parent.getChildAdapterPosition(next).let {
            it != RecyclerView.NO_POSITION && adapter.getItemViewType(it) == AgendaListAdapter.TYPE_HEADER
        }
        c.save()
        // Example: with a header height of 48 and the next header's top at 30, the header moves up
        // 18; a top of 60 keeps it at 0.
        c.translate(0f, if (pushed) minOf(0, next.top - view.height).toFloat() else 0f)
        view.draw(c)
        c.restore()
    }
}
