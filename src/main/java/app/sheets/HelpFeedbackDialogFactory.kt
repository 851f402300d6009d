/*
 * Builds the help and feedback dialog and a feedback mailto string, both stamped with the
 * installed version name and code. createHelpDialog inflates a scrollable custom layout into a
 * MaterialDialog and fills its text views from HTML string resources. buildFeedbackMailto returns
 * the mail link as a plain string. Both methods read the version from PackageManager in the same
 * way and fall back to an empty name and code 0 when the package lookup fails.
 */
package app.sheets

import android.content.Context
import android.content.pm.PackageManager
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import zalbevik.android.gradehelper.R
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

/**
 * Factory for creating help/feedback dialogs.
 */
object HelpFeedbackDialogFactory {
    /**
     * Creates a help/feedback dialog with app information
     * and contact details.
     */
    fun createHelpDialog(
            context: Context,
            dialogBehavior: DialogBehavior
    ): MaterialDialog {
        return MaterialDialog(context, dialogBehavior).apply {
            customView(
                    viewRes = R.layout.dialog_helpfeedback,
                    scrollable = true
            )
            negativeButton(R.string.label_close)
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            // The custom view exists only after the customView call above, so these lookups must
            // stay after it.
            getCustomView().apply {
                var versionName = ""
                var versionCode = 0
                // If the lookup fails, the intro shows the app name, a blank version and "(0)".
                try {
                    val pInfo =
                            context.packageManager.getPackageInfo(
                                    context.packageName,
                                    0
                            )
                    versionName = pInfo.versionName ?: ""
                    @Suppress("DEPRECATION") versionCode = pInfo.versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                    // Version info stays empty
                }

                // fromHtml renders the name and version in bold; for example, version 2.1 with
                // code 30 gives a bold "name 2.1 (30)." followed by the description.
                findViewById<TextView>(R.id.tvIntroduction).text =
                        Html.fromHtml(
                                "<b>${context.getString(
                                        R.string.helpfeed_name
                                )} $versionName ($versionCode)</b>. " +
                                        context.getString(
                                                R.string.helpfeed_description
                                        )
                        )
                findViewById<TextView>(R.id.tvDesignedDeveloped).text =
                        Html.fromHtml(context.getString(R.string.helpfeed_developedby))
                findViewById<TextView>(R.id.tvBugsFeatures).apply {
                    // Without LinkMovementMethod the anchor would render as text, but tapping it
                    // would not open a mail app.
                    movementMethod = LinkMovementMethod.getInstance()
                    // The anchor carries a percent-encoded subject and a body whose second line
                    // holds the version, so the message opens pre-filled.
                    text =
                            Html.fromHtml(
                                    context.getString(
                                            R.string.helpfeed_mail
                                    ) +
                                            "<br/>" +
                                            "<a href=mailto:feedback@mail.example?" +
                                            "subject=Aiuto%20e%20feedback&" +
                                            "body=Diario%20Scuola%0A" +
                                            "Versione%20$versionName%20($versionCode)%0A%0A>feedback@mail.example</a>"
                            )
                }
                // The site row in the shared layout is always hidden in this dialog.
                findViewById<android.view.View>(R.id.tvSite).visibility = android.view.View.GONE
            }
        }
    }

    @JvmStatic
    fun buildFeedbackMailto(context: Context): String {
        var versionName = ""
        var versionCode = 0
        try {
            val pInfo =
                    context.packageManager.getPackageInfo(
                            context.packageName,
                            0
                    )
            versionName = pInfo.versionName ?: ""
            @Suppress("DEPRECATION") versionCode = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // Version info stays empty
        }

        // Spaces are encoded as %20 and line breaks as %0A so the string stays a valid mailto URI;
        // version 2.1 with code 30 puts "2.1%20(30)" on the version line, followed by two line
        // breaks.
        return "mailto:feedback@mail.example?" +
                "subject=Aiuto%20e%20feedback&" +
                "body=Diario%20Scuola%0A" +
                "Versione%20$versionName%20($versionCode)%0A%0A"
    }
}
