/*
 * Supplies the concrete schema for InAppDatabase. The open delegate creates, drops and validates
 * the single in_app table and records the identity hash in room_master_table. The invalidation
 * tracker watches in_app, and inAppDao hands out one lazily built DAO.
 */
package zalbevik.android.gradehelper.`data`.disk.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import dao.InAppDao

public class InAppDatabase_Impl : InAppDatabase() {
  /**
   * Built on the first inAppDao call and reused afterwards, so every caller shares one DAO
   * instance.
   */
  private val _inAppDao: Lazy<InAppDao> = lazy {
    InAppDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Identity hash: MD5 of the CREATE TABLE statement below (no room-compiler computes Room's own).
    val _openDelegate = object : RoomOpenDelegate(1, "d12ee54c3dedad5be2c711dcce47d699",
        "d12ee54c3dedad5be2c711dcce47d699") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `in_app` (`primaryKey` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isAlreadyOwned` INTEGER NOT NULL, `isLocalPurchase` INTEGER NOT NULL, `product` TEXT, `purchaseToken` TEXT, `isRegisterable` INTEGER NOT NULL, `isAcknowledged` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 holds the hash; on later opens it is compared with the delegate's hash to tell
        // whether the stored schema matches this one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd12ee54c3dedad5be2c711dcce47d699')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only in_app is dropped; room_master_table stays.
        connection.execSQL("DROP TABLE IF EXISTS `in_app`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up change tracking on every open so queries observing in_app see later writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, not-null, primary key position (1 only for primaryKey),
        // default value and a source flag. product and purchaseToken are the only nullable
        // columns.
        _columns.put("primaryKey", TableInfo.Column("primaryKey", "INTEGER", true, 1, null, 1))
        _columns.put("isAlreadyOwned", TableInfo.Column("isAlreadyOwned", "INTEGER", true, 0, null, 1))
        _columns.put("isLocalPurchase", TableInfo.Column("isLocalPurchase", "INTEGER", true, 0, null, 1))
        _columns.put("product", TableInfo.Column("product", "TEXT", false, 0, null, 1))
        _columns.put("purchaseToken", TableInfo.Column("purchaseToken", "TEXT", false, 0, null, 1))
        _columns.put("isRegisterable", TableInfo.Column("isRegisterable", "INTEGER", true, 0, null, 1))
        _columns.put("isAcknowledged", TableInfo.Column("isAcknowledged", "INTEGER", true, 0, null, 1))
        // The empty sets mean the table is expected to have no foreign keys and no indices.
        val _info = TableInfo("in_app", _columns, mutableSetOf(), mutableSetOf())
        val _existing: TableInfo = TableInfo.read(connection, "in_app")
        // Any difference from the table actually on disk, such as a missing column or changed
        // nullability, yields a failed result carrying both descriptions.
        if (!_info.equals(_existing)) {
          return RoomOpenDelegate.ValidationResult(false,
              "in_app(model.InAppPurchase).\n Expected:\n" + _info + "\n Found:\n" + _existing)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "in_app")

  public override fun clearAllTables() {
    // The false argument is used because the schema declares no foreign keys; in_app is the only
    // table emptied.
    super.performClear(false, "in_app")
  }

  public override fun inAppDao(): InAppDao = _inAppDao.value
}
