/*
 * Room database at schema version 1, holding the single FirebaseUser entity and exposing its DAO.
 */
package zalbevik.android.gradehelper.`data`.disk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import dao.FirebaseUserDao
import model.FirebaseUser

@Database(entities = [FirebaseUser::class], version = 1)
abstract class FirebaseUserDatabase : RoomDatabase() {
    abstract fun firebaseUserDao(): FirebaseUserDao
}
