/*
 * Room database at schema version 1, with one InAppPurchase entity reached through inAppDao.
 */
package zalbevik.android.gradehelper.`data`.disk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import dao.InAppDao
import model.InAppPurchase

@Database(entities = [InAppPurchase::class], version = 1)
abstract class InAppDatabase : RoomDatabase() {
    abstract fun inAppDao(): InAppDao
}
