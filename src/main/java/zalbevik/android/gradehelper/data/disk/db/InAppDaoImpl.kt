/*
 * Stores and reads InAppPurchase records in the in_app table of a Room database. An insert adapter
 * built in init turns each record into an INSERT OR REPLACE and writes its booleans as 1 or 0.
 * getAll and getAllFlow map rows back the other way and treat any nonzero value as true. deleteAll
 * and insertItems each run as their own writable transaction, while setItems wraps the interface's
 * default body in one outer transaction. getAllFlow queries again whenever in_app is reported
 * changed.
 */
package zalbevik.android.gradehelper.`data`.disk.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dao.InAppDao
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import model.InAppPurchase

@Suppress("UNCHECKED_CAST")
public class InAppDaoImpl(
  __db: RoomDatabase,
) : InAppDao {
  private val __db: RoomDatabase

  /**
   * Created once in init; bind indices 1 to 7 must follow the column order in the statement text.
   */
  private val __insertAdapterOfInAppPurchase: EntityInsertAdapter<InAppPurchase>

  init {
    this.__db = __db
    this.__insertAdapterOfInAppPurchase = object : EntityInsertAdapter<InAppPurchase>() {
      // nullif turns a primaryKey of 0 into NULL, so a record with key 0 lets SQLite pick a key
      // when the column is an integer primary key, while a record with key 5 replaces stored row 5
      // through OR REPLACE.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `in_app` (`primaryKey`,`isAlreadyOwned`,`isLocalPurchase`,`product`,`purchaseToken`,`isRegisterable`,`isAcknowledged`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: InAppPurchase) {
        statement.bindLong(1, entity.primaryKey.toLong())
        // Booleans are stored as integers: true binds 1 and false binds 0.
        val _tmp: Int = if (entity.isAlreadyOwned) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.isLocalPurchase) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        // product and purchaseToken are nullable, so null binds SQL NULL instead of text.
        val _tmpProduct: String? = entity.product
        if (_tmpProduct == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpProduct)
        }
        val _tmpPurchaseToken: String? = entity.purchaseToken
        if (_tmpPurchaseToken == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPurchaseToken)
        }
        val _tmp_2: Int = if (entity.isRegisterable) 1 else 0
        statement.bindLong(6, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isAcknowledged) 1 else 0
        statement.bindLong(7, _tmp_3.toLong())
      }
    }
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun setItems(items: List<InAppPurchase>): Unit = performInTransactionSuspending(__db) {
    // Because the body runs inside the transaction, an exception from it rolls back every write it
    // made.
    super@InAppDaoImpl.setItems(items)
  }

  public override suspend fun getAll(): List<InAppPurchase> {
    // Read-only and outside a transaction; each step reads one row, and an empty table returns an
    // empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _sql: String = "SELECT * FROM in_app"
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfPrimaryKey: Int = getColumnIndexOrThrow(_stmt, "primaryKey")
        val _columnIndexOfIsAlreadyOwned: Int = getColumnIndexOrThrow(_stmt, "isAlreadyOwned")
        val _columnIndexOfIsLocalPurchase: Int = getColumnIndexOrThrow(_stmt, "isLocalPurchase")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchaseToken")
        val _columnIndexOfIsRegisterable: Int = getColumnIndexOrThrow(_stmt, "isRegisterable")
        val _columnIndexOfIsAcknowledged: Int = getColumnIndexOrThrow(_stmt, "isAcknowledged")
        val _result: MutableList<InAppPurchase> = mutableListOf()
        while (_stmt.step()) {
          val _item: InAppPurchase
          val _tmpPrimaryKey: Int
          _tmpPrimaryKey = _stmt.getLong(_columnIndexOfPrimaryKey).toInt()
          val _tmpIsAlreadyOwned: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so 1 and 2 both give true and only 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfIsAlreadyOwned).toInt()
          _tmpIsAlreadyOwned = _tmp != 0
          val _tmpIsLocalPurchase: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLocalPurchase).toInt()
          _tmpIsLocalPurchase = _tmp_1 != 0
          val _tmpProduct: String?
          if (_stmt.isNull(_columnIndexOfProduct)) {
            _tmpProduct = null
          } else {
            _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          }
          val _tmpPurchaseToken: String?
          if (_stmt.isNull(_columnIndexOfPurchaseToken)) {
            _tmpPurchaseToken = null
          } else {
            _tmpPurchaseToken = _stmt.getText(_columnIndexOfPurchaseToken)
          }
          val _tmpIsRegisterable: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRegisterable).toInt()
          _tmpIsRegisterable = _tmp_2 != 0
          val _tmpIsAcknowledged: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsAcknowledged).toInt()
          _tmpIsAcknowledged = _tmp_3 != 0
          // The constructor arguments follow the same field order as the bind step, from
          // primaryKey to isAcknowledged.
          _item = InAppPurchase(_tmpPrimaryKey,_tmpIsAlreadyOwned,_tmpIsLocalPurchase,_tmpProduct,_tmpPurchaseToken,_tmpIsRegisterable,_tmpIsAcknowledged)
          _result.add(_item)
        }
        _result
      }
    }
  }

  public override fun getAllFlow(): Flow<List<InAppPurchase>> {
    val _sql: String = "SELECT * FROM in_app"
    // Listing in_app ties the flow to invalidation: each write to that table makes the block run
    // again and emit the whole list, mapped exactly as in getAll.
    return createFlow(__db, false, arrayOf("in_app")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfPrimaryKey: Int = getColumnIndexOrThrow(_stmt, "primaryKey")
        val _columnIndexOfIsAlreadyOwned: Int = getColumnIndexOrThrow(_stmt, "isAlreadyOwned")
        val _columnIndexOfIsLocalPurchase: Int = getColumnIndexOrThrow(_stmt, "isLocalPurchase")
        val _columnIndexOfProduct: Int = getColumnIndexOrThrow(_stmt, "product")
        val _columnIndexOfPurchaseToken: Int = getColumnIndexOrThrow(_stmt, "purchaseToken")
        val _columnIndexOfIsRegisterable: Int = getColumnIndexOrThrow(_stmt, "isRegisterable")
        val _columnIndexOfIsAcknowledged: Int = getColumnIndexOrThrow(_stmt, "isAcknowledged")
        val _result: MutableList<InAppPurchase> = mutableListOf()
        while (_stmt.step()) {
          val _item: InAppPurchase
          val _tmpPrimaryKey: Int
          _tmpPrimaryKey = _stmt.getLong(_columnIndexOfPrimaryKey).toInt()
          val _tmpIsAlreadyOwned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAlreadyOwned).toInt()
          _tmpIsAlreadyOwned = _tmp != 0
          val _tmpIsLocalPurchase: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLocalPurchase).toInt()
          _tmpIsLocalPurchase = _tmp_1 != 0
          val _tmpProduct: String?
          if (_stmt.isNull(_columnIndexOfProduct)) {
            _tmpProduct = null
          } else {
            _tmpProduct = _stmt.getText(_columnIndexOfProduct)
          }
          val _tmpPurchaseToken: String?
          if (_stmt.isNull(_columnIndexOfPurchaseToken)) {
            _tmpPurchaseToken = null
          } else {
            _tmpPurchaseToken = _stmt.getText(_columnIndexOfPurchaseToken)
          }
          val _tmpIsRegisterable: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRegisterable).toInt()
          _tmpIsRegisterable = _tmp_2 != 0
          val _tmpIsAcknowledged: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsAcknowledged).toInt()
          _tmpIsAcknowledged = _tmp_3 != 0
          _item = InAppPurchase(_tmpPrimaryKey,_tmpIsAlreadyOwned,_tmpIsLocalPurchase,_tmpProduct,_tmpPurchaseToken,_tmpIsRegisterable,_tmpIsAcknowledged)
          _result.add(_item)
        }
        _result
      }
    }
  }

  public override suspend fun deleteAll() {
    // A single step runs the DELETE, which returns no rows; on an already empty table it changes
    // nothing and still succeeds.
    return performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM in_app"
      _connection.prepare(_sql).use { _stmt ->
        _stmt.step()
      }
    }
  }

  public override suspend fun insertItems(items: List<InAppPurchase>) {
    // Inside a transaction, so a failure on any item leaves none of the list inserted; duplicate
    // keys overwrite rather than fail because of OR REPLACE.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfInAppPurchase.insert(_connection, items)
    }
  }

  public companion object {
    /**
     * Empty because no field needs a type converter; the booleans are converted inline above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
