/*
 * Room access to the firebaseUser table: a one-shot read, a read that emits again whenever the
 * table changes, and inserts that replace rows with a matching primary key.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import model.FirebaseUser

@Dao
interface FirebaseUserDao {
    @Query("SELECT * FROM firebaseUser")
    suspend fun getAll(): List<FirebaseUser>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<FirebaseUser>)

    @Query("SELECT * FROM firebaseUser")
    fun getAllFlow(): Flow<List<FirebaseUser>>
}
