/*
 * Checks the user repository's users flow and the Room database behind it, then checks that Room
 * rejects a database file whose table does not match its schema. Saved users are collected on an
 * IO coroutine into an unlimited channel, so each emission can be received in order. Afterwards a
 * second Room instance opened on firebase_user.db reads the same rows back from disk.
 */
package zalbevik.android.gradehelper.data.disk.db

import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.FirebaseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class FirebaseUserDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Opens firebase_user.db apart from the repository's instance, to read what reached disk.
     */
    private fun open() =
        Room.databaseBuilder(context, FirebaseUserDatabase::class.java, "firebase_user.db").build()

    @Test
    fun savedUsersAreReadBackAndReEmitted() = runBlocking {
        val repo = (context as MyApplication).userRepository
        // Unlimited capacity keeps the collector from suspending, so no emission waits for a
        // receive.
        val seen = Channel<List<FirebaseUser>>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { repo.users.collect { seen.send(it) } }
        // The first emission is the empty table.
        assertEquals(emptyList<FirebaseUser>(), seen.receive())
        val ann = FirebaseUser("a", "Ann", "ann@example.org")
        repo.save(listOf(ann))
        assertEquals(listOf(ann), seen.receive())
        // null columns go in as NULL and come back null; the same uid replaces its row
        val bob = FirebaseUser("b", null, null)
        val ann2 = FirebaseUser("a", "Ann B", null)
        repo.save(listOf(bob, ann2))
        assertEquals(setOf(ann2, bob), seen.receive().toSet())
        job.cancel()
        val db = open()
        assertEquals(setOf(ann2, bob), db.firebaseUserDao().getAll().toSet())
        db.close()
    }

    @Test
    fun foreignSchemaFailsValidation() {
        // Creates the file by hand at version 1 with a table lacking a column; Room checks it
        // against its expected schema when first used.
        context.openOrCreateDatabase("firebase_user.db", 0, null).use {
            it.execSQL("CREATE TABLE firebaseUser (uid TEXT NOT NULL PRIMARY KEY, displayName TEXT)")
            it.version = 1
        }
        val db = open()
        // Room opens the database lazily, so validation fails on the first query, and the
        // IllegalStateException message lists the table it found.
        val e = assertThrows(IllegalStateException::class.java) {
            runBlocking { db.firebaseUserDao().getAll() }
        }
        assertTrue(e.message!!.contains("Found:"))
        db.close()
    }
}
