package entity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import zalbevik.android.gradehelper.CommitActivity

/** Opens the edit screen CommitActivity shows for [args] ("entity_type", optional "entity_id"). */
fun openPlannerEntity(fragment: Fragment, args: Bundle) {
    fragment.startActivity(Intent(fragment.requireContext(), CommitActivity::class.java).putExtras(args))
}
