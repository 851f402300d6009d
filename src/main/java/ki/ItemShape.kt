package ki

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Where a card sits in a group of cards, which decides which of its corners are round. */
enum class ItemShape(val shape: Shape) {
    Standalone(RoundedCornerShape(16.dp)),
    Group(RoundedCornerShape(16.dp, 16.dp, 4.dp, 4.dp)),
    GroupMiddle(RoundedCornerShape(4.dp)),
    GroupBottom(RoundedCornerShape(4.dp, 4.dp, 16.dp, 16.dp))
}
