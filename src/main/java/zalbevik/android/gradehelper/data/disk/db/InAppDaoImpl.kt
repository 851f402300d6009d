package zalbevik.android.gradehelper.`data`.disk.db

import dao.InAppDao
import f7.e_2
import kotlin.reflect.KClass
import ln.g_2
import model.InAppPurchase
import v6.b0_2
import v6.i_2

@Suppress("UNCHECKED_CAST")
public class InAppDaoImpl(
  __db: b0_2,
) : InAppDao {
  private val __db: b0_2

  private val __insertAdapterOfInAppPurchase: i_2<InAppPurchase>

  init {
    this.__db = __db
    this.__insertAdapterOfInAppPurchase = object : i_2<InAppPurchase>() {
      protected override fun b(): String =
          "INSERT OR REPLACE INTO `in_app` (`primaryKey`,`isAlreadyOwned`,`isLocalPurchase`,`product`,`purchaseToken`,`isRegisterable`,`isAcknowledged`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      public override fun a(statement: e_2, entity: InAppPurchase) {
        statement.k(1, entity.primaryKey.toLong())
        // Booleans are stored as 1 or 0. The readers treat any nonzero value as true.
        val _tmp: Int = if (entity.isAlreadyOwned) 1 else 0
        statement.k(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.isLocalPurchase) 1 else 0
        statement.k(3, _tmp_1.toLong())
        // Nullable text takes a separate branch when null, so null is never passed as a string.
        val _tmpProduct: String? = entity.product
        if (_tmpProduct == null) {
          statement.m(4)
        } else {
          statement.E(4, _tmpProduct)
        }
        val _tmpPurchaseToken: String? = entity.purchaseToken
        if (_tmpPurchaseToken == null) {
          statement.m(5)
        } else {
          statement.E(5, _tmpPurchaseToken)
        }
        val _tmp_2: Int = if (entity.isRegisterable) 1 else 0
        statement.k(6, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isAcknowledged) 1 else 0
        statement.k(7, _tmp_3.toLong())
      }
    }
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun setItems(items: List<InAppPurchase>): Unit = b7.e(__db) {
    super@InAppDaoImpl.setItems(items)
  }

  public override suspend fun getAll(): List<InAppPurchase> {
    return b7.f(__db, true, false) { _connection ->
      val _sql: String = "SELECT * FROM in_app"
      _connection.Z0(_sql).use { _stmt ->
        val _columnIndexOfPrimaryKey: Int = b7.c(_stmt, "primaryKey")
        val _columnIndexOfIsAlreadyOwned: Int = b7.c(_stmt, "isAlreadyOwned")
        val _columnIndexOfIsLocalPurchase: Int = b7.c(_stmt, "isLocalPurchase")
        val _columnIndexOfProduct: Int = b7.c(_stmt, "product")
        val _columnIndexOfPurchaseToken: Int = b7.c(_stmt, "purchaseToken")
        val _columnIndexOfIsRegisterable: Int = b7.c(_stmt, "isRegisterable")
        val _columnIndexOfIsAcknowledged: Int = b7.c(_stmt, "isAcknowledged")
        val _result: MutableList<InAppPurchase> = mutableListOf()
        while (_stmt.V0()) {
          val _item: InAppPurchase
          val _tmpPrimaryKey: Int
          // toInt() keeps only the low 32 bits. A stored key of 4294967297 (2^32 + 1) would read
          // back as 1.
          _tmpPrimaryKey = _stmt.getLong(_columnIndexOfPrimaryKey).toInt()
          val _tmpIsAlreadyOwned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAlreadyOwned).toInt()
          // A value of 2 written outside this DAO would still read as true, since only 0 maps to
          // false.
          _tmpIsAlreadyOwned = _tmp != 0
          val _tmpIsLocalPurchase: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLocalPurchase).toInt()
          _tmpIsLocalPurchase = _tmp_1 != 0
          val _tmpProduct: String?
          if (_stmt.isNull(_columnIndexOfProduct)) {
            _tmpProduct = null
          } else {
            _tmpProduct = _stmt.J0(_columnIndexOfProduct)
          }
          val _tmpPurchaseToken: String?
          if (_stmt.isNull(_columnIndexOfPurchaseToken)) {
            _tmpPurchaseToken = null
          } else {
            _tmpPurchaseToken = _stmt.J0(_columnIndexOfPurchaseToken)
          }
          val _tmpIsRegisterable: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRegisterable).toInt()
          _tmpIsRegisterable = _tmp_2 != 0
          val _tmpIsAcknowledged: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsAcknowledged).toInt()
          _tmpIsAcknowledged = _tmp_3 != 0
          // The argument order must match the InAppPurchase constructor. All seven columns are
          // read before each item is built.
          _item = InAppPurchase(_tmpPrimaryKey,_tmpIsAlreadyOwned,_tmpIsLocalPurchase,_tmpProduct,_tmpPurchaseToken,_tmpIsRegisterable,_tmpIsAcknowledged)
          _result.add(_item)
        }
        _result
      }
    }
  }

  public override fun getAllFlow(): g_2<List<InAppPurchase>> {
    val _sql: String = "SELECT * FROM in_app"
    // The table list must name every table that _sql reads, here only in_app.
    return x6.a(__db, false, arrayOf("in_app")) { _connection ->
      _connection.Z0(_sql).use { _stmt ->
        val _columnIndexOfPrimaryKey: Int = b7.c(_stmt, "primaryKey")
        val _columnIndexOfIsAlreadyOwned: Int = b7.c(_stmt, "isAlreadyOwned")
        val _columnIndexOfIsLocalPurchase: Int = b7.c(_stmt, "isLocalPurchase")
        val _columnIndexOfProduct: Int = b7.c(_stmt, "product")
        val _columnIndexOfPurchaseToken: Int = b7.c(_stmt, "purchaseToken")
        val _columnIndexOfIsRegisterable: Int = b7.c(_stmt, "isRegisterable")
        val _columnIndexOfIsAcknowledged: Int = b7.c(_stmt, "isAcknowledged")
        val _result: MutableList<InAppPurchase> = mutableListOf()
        while (_stmt.V0()) {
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
            _tmpProduct = _stmt.J0(_columnIndexOfProduct)
          }
          val _tmpPurchaseToken: String?
          if (_stmt.isNull(_columnIndexOfPurchaseToken)) {
            _tmpPurchaseToken = null
          } else {
            _tmpPurchaseToken = _stmt.J0(_columnIndexOfPurchaseToken)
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
    return b7.f(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM in_app"
      _connection.Z0(_sql).use { _stmt ->
        _stmt.V0()
      }
    }
  }

  public override suspend fun insertItems(items: List<InAppPurchase>) {
    // Each item goes through the same INSERT OR REPLACE, so an empty list writes nothing. Items
    // with key 0 get new keys instead of overwriting each other.
    return b7.f(__db, false, true) { _connection ->
      __insertAdapterOfInAppPurchase.c(_connection, items)
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
