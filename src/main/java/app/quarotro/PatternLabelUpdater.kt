/*
 * Rebuilds the view model's recurrence-type label map each time the first occurrence's repeat
 * interval is collected. For each of the four types it formats a localized template with one
 * argument, then replaces patternTypeLabels as a whole. setPatternTypeByLabel reads that map to
 * turn a chosen label back into its type.
 */
package app.quarotro

import android.app.Application

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.RecurringPattern

import kotlinx.coroutines.flow.FlowCollector

import java.text.MessageFormat

internal class PatternLabelUpdater(
    private val viewModel: LessonCommitViewModel,
    private val application: Application
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        updatePatternLabels(value)
    }

    private fun updatePatternLabels(interval: Int) {
        // Only zero versus non-zero reaches the templates. An interval of 0 passes 1, and an
        // interval of 1 or 3 passes 0.
        val plural = if (interval == 0) {
            1
        } else {
            0
        }
        // Keyed by type so setPatternTypeByLabel can map a chosen label back to its type.
        viewModel.patternTypeLabels.value = mutableMapOf(
            RecurringPattern.TypeLabel.DAILY to MessageFormat.format(
                application.getString(R.string.format_days),
                plural
            ),
            RecurringPattern.TypeLabel.WEEKLY to MessageFormat.format(
                application.getString(R.string.format_weeks),
                plural
            ),
            RecurringPattern.TypeLabel.MONTHLY to MessageFormat.format(
                application.getString(R.string.format_months),
                plural
            ),
            RecurringPattern.TypeLabel.YEARLY to MessageFormat.format(
                application.getString(R.string.format_years),
                plural
            )
        )
    }
}
