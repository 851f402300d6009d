/*
 * Joins agenda events into plain text and opens the system chooser so another app can send it.
 */
package share

import android.content.Context
import android.content.Intent
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import zalbevik.android.gradehelper.realm.AgendaEvent

object ShareUtils {
    /** Offers the events as text (title, date, location) to the apps that send text. */
    fun share(events: List<AgendaEvent?>, context: Context) {
        val format = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
        val text = events.filterNotNull().joinToString("\n\n") {
            // A null title or location is left out. Events are split by a blank line, and their
            // fields by newlines.
            listOfNotNull(it.title, format.format(it.date), it.location).joinToString("\n")
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser has no title.
        context.startActivity(Intent.createChooser(send, null))
    }
}
