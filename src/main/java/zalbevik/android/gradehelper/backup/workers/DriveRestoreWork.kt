package zalbevik.android.gradehelper.backup.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/** Starts restoring the backup kept in the Drive folder [folderId] once the device is online. */
fun DriveRestoreWorker.Companion.enqueue(context: Context, folderId: String) {
    val request = OneTimeWorkRequestBuilder<DriveRestoreWorker>()
        .setInputData(workDataOf("folder_id" to folderId))
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    WorkManager.getInstance(context).enqueue(request)
}
