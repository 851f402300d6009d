package zalbevik.android.gradehelper.`data`.disk.db

import b7.p_2
import dao.FirebaseUserDao
import f7.b_2
import kotlin.reflect.KClass
import v6.g0_2

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class FirebaseUserDatabase_Impl : FirebaseUserDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even concurrent first calls share a single DAO
   * instance.
   */
  private val _firebaseUserDao: Lazy<FirebaseUserDao> = lazy {
    FirebaseUserDaoImpl(this)
  }

  protected override fun r(): g0_2 {
    // The first hash must equal the identity_hash written into room_master_table below, so change
    // both together along with the version 1.
    val _openDelegate = object : g0_2(1, "7a00bc9ea94956796040af4d09217c05",
        "04f4545dd9d814950587a20865a56080") {
      public override fun a(connection: b_2) {
        // This DDL must stay in step with the expected columns in j(): uid is the NOT NULL primary
        // key, and displayName and email are nullable.
        f7.a(connection, "CREATE TABLE IF NOT EXISTS `firebaseUser` (`uid` TEXT NOT NULL, `displayName` TEXT, `email` TEXT, PRIMARY KEY(`uid`))")
        f7.a(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row id 42 is always written with INSERT OR REPLACE, so room_master_table keeps one row
        // holding the current hash.
        f7.a(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7a00bc9ea94956796040af4d09217c05')")
      }

      public override fun b(connection: b_2) {
        f7.a(connection, "DROP TABLE IF EXISTS `firebaseUser`")
      }

      public override fun f(connection: b_2) {
      }

      public override fun g(connection: b_2) {
        P(connection)
      }

      public override fun i(connection: b_2) {
        b7.a(connection)
      }

      public override fun h(connection: b_2) {
      }

      // Compares the expected table schema with the one found in the database.
      public override fun j(connection: b_2): g0_2.a_2 {
        val _columnsFirebaseUser: MutableMap<String, p_2.a_2> = mutableMapOf()
        _columnsFirebaseUser.put("uid", p_2.a_2(
          "uid",
          "TEXT",
          true,
          1,
          null,
          1
        ))
        _columnsFirebaseUser.put("displayName", p_2.a_2(
          "displayName",
          "TEXT",
          false,
          0,
          null,
          1
        ))
        _columnsFirebaseUser.put("email", p_2.a_2(
          "email",
          "TEXT",
          false,
          0,
          null,
          1
        ))
        val _foreignKeysFirebaseUser: MutableSet<Nothing> = mutableSetOf()
        val _indicesFirebaseUser: MutableSet<Nothing> = mutableSetOf()
        val _infoFirebaseUser: p_2 = p_2(
          "firebaseUser",
          _columnsFirebaseUser,
          _foreignKeysFirebaseUser,
          _indicesFirebaseUser
        )
        val _existingFirebaseUser: p_2 = p_2.e.a(connection, "firebaseUser")
        // Any difference in columns, foreign keys or indices fails the check, and the message
        // shows both the expected and the found schema.
        if (!_infoFirebaseUser.equals(_existingFirebaseUser)) {
          return g0_2.a_2(
            false,
            "firebaseUser(zalbevik.android.gradehelper.data.model.FirebaseUser).\n Expected:\n" +
                _infoFirebaseUser + "\n Found:\n" + _existingFirebaseUser
          )
        }
        return g0_2.a_2(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun q(): androidx.room.c_2 {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return androidx.room.c_2(this, _shadowTablesMap, _viewTables, "firebaseUser")
  }

  protected override fun D(): Map<KClass<out Any>, List<KClass<out
      Any>>> {
    val __typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    // An empty list means FirebaseUserDao declares no type converters.
    __typeConvertersMap.put(FirebaseUserDao::class, FirebaseUserDaoImpl.getRequiredConverters())
    return __typeConvertersMap
  }

  public override fun B(): Set<KClass<out Any>> {
    val __autoMigrationSpecsSet: MutableSet<KClass<out Any>> = mutableSetOf()
    return __autoMigrationSpecsSet
  }

  public override fun n(autoMigrationSpecs: Map<KClass<out Any>, Any>):
      List<Nothing> {
    val _autoMigrations: MutableList<Nothing> = mutableListOf()
    return _autoMigrations
  }

  public override fun firebaseUserDao(): FirebaseUserDao = _firebaseUserDao.value
}
