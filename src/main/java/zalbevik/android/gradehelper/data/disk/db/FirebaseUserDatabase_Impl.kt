/*
 * Creates, opens, checks and clears the Room database that holds FirebaseUser rows in its one
 * table. The open delegate creates the firebaseUser table and an identity row, and on open
 * compares the live table with the expected columns before use. onOpen starts the invalidation
 * tracker built in createInvalidationTracker, which lets DAO flows query again after writes to
 * firebaseUser. The DAO is created lazily, with this database as the owner of its connections.
 */
package zalbevik.android.gradehelper.`data`.disk.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import dao.FirebaseUserDao
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class FirebaseUserDatabase_Impl : FirebaseUserDatabase() {
  /**
   * lazy builds one DAO on the first firebaseUserDao() call and gives the same instance to every
   * later caller.
   */
  private val _firebaseUserDao: Lazy<FirebaseUserDao> = lazy {
    FirebaseUserDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1; the first string must stay equal to the identity_hash value written in
    // createAllTables.
    val _openDelegate = object : RoomOpenDelegate(1, "7a00bc9ea94956796040af4d09217c05",
        "043eebe3efb206e3ebcddda9aa252998") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // This DDL must stay in step with the expected columns in onValidateSchema(): uid is the NOT NULL primary
        // key, and displayName and email are nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `firebaseUser` (`uid` TEXT NOT NULL, `displayName` TEXT, `email` TEXT, PRIMARY KEY(`uid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single identity row even if table creation runs
        // again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7a00bc9ea94956796040af4d09217c05')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Drops only the app table; room_master_table stays in place.
        connection.execSQL("DROP TABLE IF EXISTS `firebaseUser`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // getAllFlow depends on this call: without the tracker, writes are not reported and flows
        // would not emit again.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares the expected table schema with the one found in the database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsFirebaseUser: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, NOT NULL flag, position in the primary key (0 for none),
        // default value and the source of the definition; uid is key position 1, so a table built
        // with a different key fails validation.
        _columnsFirebaseUser.put("uid", TableInfo.Column(
          "uid",
          "TEXT",
          true,
          1,
          null,
          1
        ))
        _columnsFirebaseUser.put("displayName", TableInfo.Column(
          "displayName",
          "TEXT",
          false,
          0,
          null,
          1
        ))
        _columnsFirebaseUser.put("email", TableInfo.Column(
          "email",
          "TEXT",
          false,
          0,
          null,
          1
        ))
        val _foreignKeysFirebaseUser: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFirebaseUser: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFirebaseUser: TableInfo = TableInfo(
          "firebaseUser",
          _columnsFirebaseUser,
          _foreignKeysFirebaseUser,
          _indicesFirebaseUser
        )
        val _existingFirebaseUser: TableInfo = TableInfo.read(connection, "firebaseUser")
        // Any difference in columns, keys or indices gives a failed result whose message shows
        // both descriptions; for example, an email column declared NOT NULL would show up only
        // under Found.
        if (!_infoFirebaseUser.equals(_existingFirebaseUser)) {
          return RoomOpenDelegate.ValidationResult(
            false,
            "firebaseUser(zalbevik.android.gradehelper.data.model.FirebaseUser).\n Expected:\n" +
                _infoFirebaseUser + "\n Found:\n" + _existingFirebaseUser
          )
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The tracked table name must match the name passed to createFlow in FirebaseUserDaoImpl, or
    // flows would miss changes; no shadow tables or views are involved.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "firebaseUser")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val __typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Keyed by the DAO class so the library can check each DAO's converters; here the list is
    // empty.
    __typeConvertersMap.put(FirebaseUserDao::class, FirebaseUserDaoImpl.getRequiredConverters())
    return __typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val __autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return __autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun clearAllTables() {
    // false tells Room that no foreign keys need special handling, which matches the empty
    // foreign-key set checked in onValidateSchema.
    super.performClear(false, "firebaseUser")
  }

  public override fun firebaseUserDao(): FirebaseUserDao = _firebaseUserDao.value
}
