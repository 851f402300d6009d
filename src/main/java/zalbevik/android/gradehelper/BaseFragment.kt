package zalbevik.android.gradehelper

import androidx.fragment.app.Fragment

/**
 * Base of the sections MainActivity hosts. The app has neither a navigation rail nor a permanent
 * drawer, so both flags are false and no section pads for them.
 */
open class BaseFragment : Fragment() {

    val isNavigationRailVisible: Boolean = false

    val isDrawerExpanded: Boolean = false

    /** True on screens at least 600dp wide in their smallest dimension. */
    val isExpandedLayout: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600

    open fun getHasNavigationRail(): Boolean = isNavigationRailVisible
}
