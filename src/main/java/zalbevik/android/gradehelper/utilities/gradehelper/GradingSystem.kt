package zalbevik.android.gradehelper.utilities.gradehelper

import android.content.Context
import android.graphics.Color
import androidx.annotation.StringRes
import kotlin.math.roundToInt
import zalbevik.android.gradehelper.R

/**
 * A scale marks are entered in and shown with. Values are stored as numbers; letters count
 * F = 0, D = 1, C = 2, B = 3, A = 4. A mark of [pass] or more passes.
 */
enum class GradingSystem(
    @StringRes val titleRes: Int,
    val category: Category,
    private val min: Float,
    private val max: Float,
    private val pass: Float
) {
    TEN(R.string.grading_system_ten, Category.NUMERIC, 1f, 10f, 6f),
    PERCENT(R.string.grading_system_percent, Category.NUMERIC, 0f, 100f, 50f),
    LETTERS(R.string.grading_system_letters, Category.TEXT_ALL_CAPS, 0f, 4f, 1f);

    enum class Category { NUMERIC, TEXT, TEXT_ALL_CAPS }

    /** The value of [grade], or null when it is no grade of this scale. */
    fun parseGrade(grade: String): Float? {
        val text = grade.trim().removeSuffix("%").trim()
        val value = if (category == Category.NUMERIC) {
            text.replace(',', '.').toFloatOrNull()
        } else {
            LETTER_GRADES.indexOf(text.uppercase()).takeIf { text.length == 1 && it >= 0 }?.toFloat()
        }
        return value?.takeIf { it in min..max }
    }

    /** [value] as this scale writes it: "7.5", "85%", "B". */
    fun formatGrade(value: Float): String? {
        if (category != Category.NUMERIC) return LETTER_GRADES.getOrNull(value.roundToInt())?.toString()
        val rounded = (value * 100).roundToInt() / 100.0
        val text = if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
        return if (this == PERCENT) "$text%" else text
    }

    /** Green for a pass, red otherwise. */
    fun color(context: Context?, value: Float): Int =
        if (value >= pass) Color.rgb(0x43, 0xA0, 0x47) else Color.rgb(0xE5, 0x39, 0x35)

    companion object {
        private const val LETTER_GRADES = "FDCBA"

        val all: List<GradingSystem> get() = entries

        fun byId(id: String?): GradingSystem? = entries.firstOrNull { it.name == id }
    }
}
