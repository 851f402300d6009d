/*
 * Watches the selected planner id and, through switchMap, that planner's events, so changing the
 * planner swaps the observed event list. Each emission drops deleted events and parses each
 * attachment string as a Uri. It keeps those whose type starts with image/ and pairs each with its
 * event title, giving a row of the form title: last path segment.
 */
package zalbevik.android.gradehelper.metadata

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.switchMap
import java.net.URLConnection
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication

/** The image attachments of the selected planner's events; tapping one opens it in a viewer. */
class ImageMetadataActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        val app = application as MyApplication
        app.plannerRepository.getSelectedPlannerIdLiveData()
            .switchMap { app.eventRepository.getEvents(it) }
            .observe(this) { events ->
                val images = events.filterNot { it.isDeleted }.flatMap { event ->
                    event.attachments.orEmpty().map(Uri::parse).filter(::isImage).map { event.title to it }
                }
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, images.map { (title, uri) -> "$title: ${uri.lastPathSegment}" })
                // Replaced with each update so positions index the current images list.
                list.setOnItemClickListener { _, _, position, _ -> view(images[position].second) }
            }
    }

    private fun isImage(uri: Uri): Boolean {
        // The resolver's type wins; otherwise the type is guessed from the file name, so a last
        // segment ending in .png gives image/png.
        val type = contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(uri.lastPathSegment.orEmpty())
        return type?.startsWith("image/") == true
    }

    private fun view(uri: Uri) {
        // The read grant lets the viewer open content URIs this app can read. When no viewer
        // matches, the catch shows an error toast.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.message_error, Toast.LENGTH_SHORT).show()
        }
    }
}
