package listeners

/** Called with the name of the subject whose row was tapped. */
fun interface OnSubjectClickListener {
    fun onSubjectClick(subjectName: String)
}
