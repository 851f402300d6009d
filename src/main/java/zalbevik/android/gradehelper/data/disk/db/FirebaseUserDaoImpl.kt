/*
 * Reads and writes FirebaseUser objects as rows of the firebaseUser table through a Room database.
 * One insert adapter turns each object into an INSERT OR REPLACE, and getAll and getAllFlow run
 * the same SELECT and map each row back column by column. The RoomDatabase passed to the
 * constructor owns every connection. getAll and insertItems run once per call, while getAllFlow
 * runs its query again whenever firebaseUser is reported changed.
 */
package zalbevik.android.gradehelper.`data`.disk.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dao.FirebaseUserDao
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import model.FirebaseUser

@Suppress("UNCHECKED_CAST")
public class FirebaseUserDaoImpl(
  __db: RoomDatabase,
) : FirebaseUserDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertItems call; the placeholder positions 1 to 3 in
   * the statement must match the bind order below.
   */
  private val __insertAdapterOfFirebaseUser: EntityInsertAdapter<FirebaseUser>

  init {
    this.__db = __db
    this.__insertAdapterOfFirebaseUser = object : EntityInsertAdapter<FirebaseUser>() {
      // OR REPLACE means saving a user whose uid already exists overwrites that row instead of
      // failing, so saving the same uid twice leaves one row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `firebaseUser` (`uid`,`displayName`,`email`) VALUES (?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: FirebaseUser) {
        // uid is bound without a null check because the table declares it NOT NULL; the two
        // nullable fields bind SQL NULL when absent.
        statement.bindText(1, entity.uid)
        val _tmpDisplayName: String? = entity.displayName
        if (_tmpDisplayName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpDisplayName)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpEmail)
        }
      }
    }
  }

  public override suspend fun getAll(): List<FirebaseUser> {
    // The arguments mark the work read-only and outside a transaction; a table with no rows yields
    // an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _sql: String = "SELECT * FROM firebaseUser"
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _result: MutableList<FirebaseUser> = mutableListOf()
        while (_stmt.step()) {
          val _item: FirebaseUser
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          _item = FirebaseUser(_tmpUid,_tmpDisplayName,_tmpEmail)
          _result.add(_item)
        }
        _result
      }
    }
  }

  public override suspend fun insertItems(items: List<FirebaseUser>) {
    // Runs writable inside a transaction, so if one row fails, none of the list is inserted.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfFirebaseUser.insert(_connection, items)
    }
  }

  public override fun getAllFlow(): Flow<List<FirebaseUser>> {
    val _sql: String = "SELECT * FROM firebaseUser"
    // The table-name array ties this flow to invalidation: a write to firebaseUser makes the block
    // run again and emit a fresh list.
    return createFlow(__db, false, arrayOf("firebaseUser")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _result: MutableList<FirebaseUser> = mutableListOf()
        while (_stmt.step()) {
          val _item: FirebaseUser
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          _item = FirebaseUser(_tmpUid,_tmpDisplayName,_tmpEmail)
          _result.add(_item)
        }
        _result
      }
    }
  }

  public companion object {
    /**
     * Empty because no column needs a type converter; FirebaseUserDatabase_Impl reports this list
     * for FirebaseUserDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
