/*
 * Robolectric tests of the bottom sheets on the main activity: the app store QR sheet and the
 * shared behaviour of BaseBottomSheetFragment. The QR sheet is opened through its menu item and
 * its generated image is decoded back to text. Its card is then clicked to check the view intent,
 * and the error toast when no activity can handle it. The other checks show sheets directly
 * through the activity's fragment manager and read the dialog's sheet view for its state, width,
 * height and stroke colour, including under the amoled preference.
 */
package app.sheets

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.core.content.edit
import attrs.ThemeAttrUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import preferences.PreferencesHelper
import uiutils.Dimensions
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R

@RunWith(RobolectricTestRunner::class)
class BottomSheetsTest {
    private val store = "https://apps.apple.com/app/sample-app/id1000000000"
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * A minimal full-screen sheet with an empty view, so the base class alone decides the layout.
     */
    class FullSheet : BaseBottomSheetFragment(isFullScreen = true) {
        override fun onCreateView(i: android.view.LayoutInflater, c: android.view.ViewGroup?, s: android.os.Bundle?) =
            View(requireContext())
    }

    /**
     * Idling the main looper runs the pending fragment transaction, so the dialog and its view
     * exist on return.
     */
    private fun <T : BaseBottomSheetFragment> T.shown(): T = apply {
        show(screen.supportFragmentManager, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * design_bottom_sheet is the Material dialog's sheet container, the view that
     * BottomSheetBehavior is attached to.
     */
    private fun BaseBottomSheetFragment.sheet(): View = requireDialog().findViewById(R.id.design_bottom_sheet)

    @Test
    fun qrSheetShowsTheStoreLinkAndOpensIt() {
        shadowOf(screen).clickMenuItem(R.id.action_app_store_qr)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = screen.supportFragmentManager.findFragmentByTag("app_store_qr") as AppStoreQrSheet
        val image = sheet.requireView().findViewById<ImageView>(R.id.qr_image)
        // The QR image is set some time after the sheet opens, so the loop sleeps and idles for up
        // to ten seconds until a drawable appears.
        val deadline = System.currentTimeMillis() + 10_000
        while (image.drawable == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // ZXing decodes the bitmap's ARGB pixels after binarising them, and the result must match
        // the store link exactly.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(store, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        val card = sheet.requireView().findViewById<MaterialCardView>(R.id.card)
        card.performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(store), opened.data)

        // With activity checking on, a view intent that no activity resolves fails to start, so
        // the second click must end in the error toast.
        shadowOf(screen.application).checkActivities(true)
        card.performClick()
        assertEquals(screen.getString(R.string.message_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sheetsOpenExpandedCappedFullHeightWhenAskedAndAmoledColoured() {
        val qr = AppStoreQrSheet().shown()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(qr.sheet()).state)
        // The dialog width is capped at 480 dp converted to pixels.
        assertTrue(qr.requireDialog().window!!.attributes.width <= Dimensions.dpToPx(480))
        val stroke = qr.requireView().findViewById<MaterialCardView>(R.id.stroke_card)
        // Without amoled the stroke uses colorSurfaceVariant.
        assertEquals(ThemeAttrUtils.getColorFromAttr(qr.requireContext(), R.attr.colorSurfaceVariant), stroke.strokeColor)
        qr.dismiss()

        val full = FullSheet().shown()
        // A full-screen sheet fills the height and skips the collapsed state.
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, full.sheet().layoutParams.height)
        assertTrue(BottomSheetBehavior.from(full.sheet()).skipCollapsed)

        // The preference is set before the next sheet is shown, and that sheet's stroke then uses
        // colorOutline.
        PreferencesHelper.getPreferences(screen).edit { putBoolean("pref_amoled", true) }
        val amoled = AppStoreQrSheet().shown()
        val amoledStroke = amoled.requireView().findViewById<MaterialCardView>(R.id.stroke_card)
        assertEquals(ThemeAttrUtils.getColorFromAttr(amoled.requireContext(), R.attr.colorOutline), amoledStroke.strokeColor)
    }
}
