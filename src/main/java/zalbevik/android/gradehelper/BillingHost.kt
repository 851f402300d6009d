package zalbevik.android.gradehelper

/** An activity that can offer the in-app purchases; the commit sheet asks it on "show_billing_dialog_key". */
interface BillingHost {
    fun showBillingDialog()
}
