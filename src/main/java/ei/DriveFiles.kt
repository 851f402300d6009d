package ei

import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File

/** The files (id and name) in the Drive folder [folderId], trashed ones left out. */
fun Drive.listFiles(folderId: String): List<File> =
    files().list()
        .setQ("'$folderId' in parents and trashed = false")
        .setFields("files(id,name)")
        .execute()
        .files.orEmpty()

/** Writes the content of the Drive file [fileId] to [target]. */
fun Drive.downloadFile(fileId: String, target: java.io.File) {
    target.outputStream().use { files().get(fileId).executeMediaAndDownloadTo(it) }
}
