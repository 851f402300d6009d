package zalbevik.android.gradehelper.graphics

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/** Vertical scroll container of the week timetable page. */
class MyScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs)
