package zalbevik.android.gradehelper.`data`.disk.db

import dao.FirebaseUserDao
import f7.e_2
import kotlin.reflect.KClass
import model.FirebaseUser
import v6.b0_2
import v6.g_2
import v6.i_2

@Suppress("UNCHECKED_CAST")
public class FirebaseUserDaoImpl(
  __db: b0_2,
) : FirebaseUserDao {
  private val __db: b0_2

  private val __insertAdapterOfFirebaseUser: i_2<FirebaseUser>

  private val __preparedStmtOfDeleteAll: g_2

  init {
    this.__db = __db
    this.__insertAdapterOfFirebaseUser = object : i_2<FirebaseUser>() {
      protected override fun b(): String =
          "INSERT OR REPLACE INTO `firebaseUser` (`uid`,`displayName`,`email`) VALUES (?,?,?)"

      public override fun a(statement: e_2, entity: FirebaseUser) {
        // uid is bound without a null check because the column and the property are both non-null.
        statement.E(1, entity.uid)
        val _tmpDisplayName: String? = entity.displayName
        // A null displayName takes the other branch, so null is never passed as a string. email is
        // handled the same way.
        if (_tmpDisplayName == null) {
          statement.m(2)
        } else {
          statement.E(2, _tmpDisplayName)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.m(3)
        } else {
          statement.E(3, _tmpEmail)
        }
      }
    }
    this.__preparedStmtOfDeleteAll = object : g_2() {
    }
  }

  public override suspend fun getAll(): List<FirebaseUser> {
    return b7.f(__db, true, false) { _connection ->
      val _sql: String = "SELECT * FROM firebaseUser"
      _connection.Z0(_sql).use { _stmt ->
        val _columnIndexOfUid: Int = b7.c(_stmt, "uid")
        val _columnIndexOfDisplayName: Int = b7.c(_stmt, "displayName")
        val _columnIndexOfEmail: Int = b7.c(_stmt, "email")
        val _result: MutableList<FirebaseUser> = mutableListOf()
        while (_stmt.V0()) {
          val _item: FirebaseUser
          val _tmpUid: String
          // uid is read without an isNull check because the schema declares it NOT NULL.
          _tmpUid = _stmt.J0(_columnIndexOfUid)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.J0(_columnIndexOfDisplayName)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.J0(_columnIndexOfEmail)
          }
          _item = FirebaseUser(_tmpUid,_tmpDisplayName,_tmpEmail)
          _result.add(_item)
        }
        // An empty table gives an empty list, not null.
        _result
      }
    }
  }

  public override suspend fun insertItems(items: List<FirebaseUser>) {
    return b7.f(__db, false, true) { _connection ->
      __insertAdapterOfFirebaseUser.c(_connection, items)
    }
  }

  public override fun getAllFlow(): ln.g_2<List<FirebaseUser>> {
    val _sql: String = "SELECT * FROM firebaseUser"
    return x6.a(__db, false, arrayOf("firebaseUser")) { _connection ->
      _connection.Z0(_sql).use { _stmt ->
        val _columnIndexOfUid: Int = b7.c(_stmt, "uid")
        val _columnIndexOfDisplayName: Int = b7.c(_stmt, "displayName")
        val _columnIndexOfEmail: Int = b7.c(_stmt, "email")
        val _result: MutableList<FirebaseUser> = mutableListOf()
        while (_stmt.V0()) {
          val _item: FirebaseUser
          val _tmpUid: String
          _tmpUid = _stmt.J0(_columnIndexOfUid)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.J0(_columnIndexOfDisplayName)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.J0(_columnIndexOfEmail)
          }
          _item = FirebaseUser(_tmpUid,_tmpDisplayName,_tmpEmail)
          _result.add(_item)
        }
        _result
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
