/*
 * Room access to the in_app table; setItems swaps the whole stored set of purchases for a new one.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import model.InAppPurchase

@Dao
interface InAppDao {
    /**
     * Delete and insert run in one transaction, so readers never see the empty table in between,
     * and a failed insert rolls the delete back.
     */
    @Transaction
    suspend fun setItems(items: List<InAppPurchase>) {
        deleteAll()
        insertItems(items)
    }

    @Query("SELECT * FROM in_app")
    suspend fun getAll(): List<InAppPurchase>

    @Query("SELECT * FROM in_app")
    fun getAllFlow(): Flow<List<InAppPurchase>>

    @Query("DELETE FROM in_app")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<InAppPurchase>)
}
