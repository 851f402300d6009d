/*
 * Two Compose pieces: a full-width coloured button and the member list of a shared timetable. The
 * member list reads three streams from the fragment and redraws whenever any of them changes: the
 * view model's members, the view model's timetable, and the signed-in user. A remove button calls
 * back into the fragment, which shows the confirm dialog.
 */
package composables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import styles.ButtonStyle
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.presentation.commit.fragment.TimetableCommitFragment

/** A full-width button in the colours of [style]. */
@Composable
fun ActionButton(modifier: Modifier, text: String, onClick: () -> Unit, style: ButtonStyle) =
    Button(onClick, modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(style.container(), style.content())) {
        Text(text)
    }

/** The members of the fragment's shared timetable; its owner can remove the others. */
@Composable
fun CollaborativeTimetableInfo(fragment: TimetableCommitFragment, onInfoClick: () -> Unit) {
    // Starts as an empty list, so no member rows show until the flow emits.
    val members by fragment.viewModel.members.collectAsState(emptyList())
    // Null until the LiveData holds a value; only a CollaborativeTimetable yields an owner, and
    // any other timetable leaves owner null.
    val timetable by fragment.viewModel.timetable.observeAsState()
    val user by fragment.authRepository.currentUser.collectAsState()
    val owner = (timetable as? CollaborativeTimetable)?.ownerUid
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.collaborative_timetable_members), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onInfoClick) { Text(stringResource(R.string.collaborative_timetable_info)) }
        }
        for (member in members) Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back from display name to email to uid, so every row has a label.
            Text(member.displayName ?: member.email ?: member.uid, Modifier.weight(1f))
            // The remove button shows only to the owner, and never on the owner's own row: with
            // owner "a", user "a" sees it on member "b" but not on "a", while user "b" sees none.
            if (owner != null && user?.uid == owner && member.uid != owner) {
                TextButton({ fragment.showRemoveMemberDialog(member.uid) }) {
                    Text(stringResource(R.string.collaborative_timetable_dialog_delete_action_positive))
                }
            }
        }
    }
}
