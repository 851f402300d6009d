/*
 * Stores, replaces and clears InAppPurchase rows through the in-app DAO while a collector on
 * getAllFlow queues each list it emits in an unlimited channel. The test can then compare both the
 * emitted lists and the stored rows after each step.
 */
package zalbevik.android.gradehelper.data.disk.db

import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.InAppPurchase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InAppDatabaseTest {
    @Test
    fun purchasesAreStoredReplacedAndDeleted() = runBlocking {
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), InAppDatabase::class.java, "in_app.db").build()
        val dao = db.inAppDao()
        val seen = Channel<List<InAppPurchase>>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { dao.getAllFlow().collect { seen.send(it) } }
        assertEquals(emptyList<InAppPurchase>(), seen.receive())
        // key 0 is generated; booleans and null texts round-trip
        val pro = InAppPurchase(0, true, false, "pro", null, false, true)
        val ads = InAppPurchase(0, false, true, null, "token", true, false)
        dao.insertItems(listOf(pro, ads))
        // Inserted with key 0, the rows get generated keys 1 and 2 in insert order.
        val stored = listOf(pro.copy(primaryKey = 1), ads.copy(primaryKey = 2))
        assertEquals(stored, seen.receive())
        assertEquals(stored, dao.getAll())
        // one transaction: the flow sees the new set, never the emptied table in between
        dao.setItems(listOf(pro))
        // The replacement gets key 3, not 1, because generated keys continue past deleted rows.
        assertEquals(listOf(pro.copy(primaryKey = 3)), seen.receive())
        dao.deleteAll()
        assertEquals(emptyList<InAppPurchase>(), seen.receive())
        job.cancel()
        db.close()
    }
}
