package app.sheets

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import attrs.ThemeAttrUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.WriterException
import com.bumptech.glide.Glide
import zalbevik.android.gradehelper.R
import databinding.AppStoreQrBinding
import image.ImageOptions

/**
 * Bottom sheet that shows a QR code linking to the App Store listing.
 * Tapping the card opens the store page directly.
 */
class AppStoreQrSheet : BaseBottomSheetFragment() {

    /**
     * This throws if read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!

    private var _binding: AppStoreQrBinding? = null

    /** Whether the sheet is currently visible to the user. */
    val isDialogShowing
        get() = dialog != null && dialog?.isShowing == true && !isRemoving

    /**
     * Renders the App Store URL into a [Bitmap] QR code.
     *
     * @return The generated bitmap (black on white), or `null` if the QR
     *         encoder rejected the URL.
     */
    @Throws(WriterException::class)
    private fun createQrBitmap(): Bitmap? {
        val writer = QRCodeWriter()
        val bitMatrix = try {
            val url = "https://apps.apple.com/app/sample-app/id1000000000"
            writer.encode(url, BarcodeFormat.QR_CODE, 500, 500, null)
        } catch (e: IllegalArgumentException) {
            // A rejected URL yields null rather than an exception. Only WriterException reaches
            // the caller.
            return null
        }

        val w = bitMatrix.width
        val h = bitMatrix.height
        // Pixels are row-major, index y * w + x. A 500x500 matrix gives 250000 entries.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, 500, 0, 0, w, h)
        }
    }

    /**
     * Card click handler — opens the App Store listing. Shows a toast when no
     * application can handle the link.
     */
    private fun onLinkClicked() {
        val url = "https://apps.apple.com/app/sample-app/id1000000000"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        try {
            // This throws ActivityNotFoundException when no installed app handles ACTION_VIEW for
            // the link.
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            // If the fragment is detached, context is null and no toast is shown.
            context?.let { Toast.makeText(it, R.string.message_error, Toast.LENGTH_SHORT).show() }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AppStoreQrBinding.inflate(inflater, container, false)

        binding.card.setOnClickListener { onLinkClicked() }

        // Tint the card with a translucent primary colour.
        binding.card.setCardBackgroundColor(
            ThemeAttrUtils.getColorFromAttr(inflater.context, R.attr.colorPrimary).let {
                // Alpha 25 of 255 is about 10% opacity, keeping the primary hue.
                Color.argb(25, Color.red(it), Color.green(it), Color.blue(it))
            }
        )

        try {
            // createQrBitmap can return null, and that null is passed to load unchanged.
            Glide.with(binding.qrImage).load(createQrBitmap())
                .apply(ImageOptions.defaultOptions())
                .into(binding.qrImage)
        } catch (e: WriterException) {
            // Generation is best-effort — log the failure but keep the rest of
            // the UI alive so the user can still tap through to the store.
            Log.e("AppleBottomSheetFrag", "Failed to generate QR code.", e)
        }

        // The background and the stroke use the same colour.
        binding.strokeCard.setCardBackgroundColor(getSheetStrokeColor())
        binding.strokeCard.strokeColor = getSheetStrokeColor()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
