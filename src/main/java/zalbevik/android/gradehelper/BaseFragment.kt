package zalbevik.android.gradehelper

import androidx.fragment.app.Fragment

/**
 * Base of the sections MainActivity hosts. The app has neither a navigation rail nor a permanent
 * drawer, so the rail flag is false and the drawer counts as expanded (callers pad when it is not).
 */
open class BaseFragment : Fragment() {

    val isNavigationRailVisible: Boolean = false

    val isDrawerExpanded: Boolean = true

    /** True on screens at least 600dp wide in their smallest dimension. */
    val isExpandedLayout: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600

    open fun getHasNavigationRail(): Boolean = isNavigationRailVisible
}
