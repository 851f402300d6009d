/*
 * Compose cards for the subject list. The subject card and the add card both go through ListCard,
 * which gives them the same full-width, shaped, tappable row. The subject card adds a colour dot,
 * the name and an options symbol.
 */
package dk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ji.primaryTextColor
import ki.ItemShape
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject

/** A subject's card: its colour and name; the card picks it, "⋮" opens its options. */
@Composable
fun SubjectListItem(
    modifier: Modifier,
    subject: Subject,
    color: Color,
    onClick: () -> Unit,
    onOptionsClick: () -> Unit,
    itemShape: ItemShape
) = ListCard(modifier, itemShape, color, onClick) {
    // subject.color is an ARGB Int turned into a Color for the dot, separate from the card's color
    // argument.
    Box(Modifier.size(12.dp).background(Color(subject.color), CircleShape))
    // With weight 1f, the name takes the width left after the dot and the symbol, on one line with
    // an ellipsis.
    Text(
        subject.name, Modifier.weight(1f).padding(horizontal = 16.dp),
        color = primaryTextColor(), maxLines = 1, overflow = TextOverflow.Ellipsis
    )
    // Its own clickable takes the tap, so the symbol runs onOptionsClick rather than the card's
    // onClick; the padding after it widens the touch area by 8dp on each side.
    Text("⋮", Modifier.clickable(onClick = onOptionsClick).padding(8.dp), color = primaryTextColor())
}

/** The card that adds a subject. */
@Composable
fun AddSubjectListItem(modifier: Modifier, itemShape: ItemShape, onClick: () -> Unit) =
    ListCard(modifier, itemShape, MaterialTheme.colorScheme.secondaryContainer, onClick) {
        Text(stringResource(R.string.subject_add), color = MaterialTheme.colorScheme.onSecondaryContainer)
    }

@Composable
private fun ListCard(modifier: Modifier, itemShape: ItemShape, color: Color, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    Row(
        modifier.fillMaxWidth().clip(itemShape.shape).background(color).clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
