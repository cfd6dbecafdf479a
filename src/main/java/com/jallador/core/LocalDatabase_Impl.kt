/*
 * Defines the Room database that holds four tables at schema version 2: an upload queue, upload
 * cancellations, a response cache and frame files. On a new database, createAllTables builds every
 * table and stamps room_master_table with the identity hash. An existing version-1 database is
 * brought forward by the single automatic migration, after which onValidateSchema compares each
 * table's real schema against the expected one. The same four table names are repeated in
 * dropAllTables, the invalidation tracker and clearAllTables, so adding or renaming a table means
 * updating every list. The DAO is built only on first access and then kept.
 */
package com.jallador.core

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
internal class LocalDatabase_Impl : LocalDatabase() {
  /**
   * Built on the first dao() call and reused afterwards; Kotlin's default lazy is synchronized, so
   * concurrent first calls still yield a single LocalDao_Impl bound to this database.
   */
  private val _localDao: Lazy<LocalDao> = lazy {
    LocalDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 matches the target of the 1→2 automatic migration. The first hash must equal the
    // value inserted into room_master_table by createAllTables, since Room compares the stored
    // hash with it when opening.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "6b77305e938b8a9d646025d88235842b", "36d71678e377a5072eb22af5f94d1a12") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // Columns declared without NOT NULL here (albumId, uploadId, tusUrl, error) must be
        // exactly the ones marked notNull=false in onValidateSchema, or validation rejects the
        // table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `upload_queue` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `spaceId` TEXT NOT NULL, `filename` TEXT NOT NULL, `path` TEXT NOT NULL, `mime` TEXT NOT NULL, `bytes` INTEGER NOT NULL, `checksum` TEXT NOT NULL, `targets` TEXT NOT NULL, `albumId` TEXT, `uploadId` TEXT, `tusUrl` TEXT, `offset` INTEGER NOT NULL, `state` TEXT NOT NULL, `progress` INTEGER NOT NULL, `error` TEXT, PRIMARY KEY(`id`))")
        // Must stay identical to the DDL in the 1→2 automatic migration, so upgraded and freshly
        // created databases end up with the same table shape.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `upload_cancellations` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `response_cache` (`key` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_files` (`id` TEXT NOT NULL, `path` TEXT NOT NULL, `checksum` TEXT NOT NULL, `metadata` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row for the fixed id, so running this again overwrites
        // the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6b77305e938b8a9d646025d88235842b')")
      }

      // Room uses this when it rebuilds the database destructively. room_master_table is left in
      // place because createAllTables replaces its row.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `upload_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `upload_cancellations`")
        connection.execSQL("DROP TABLE IF EXISTS `response_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `frame_files`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // Hands the open connection to the invalidation tracker, which needs it before it can
        // report changes to the tables it watches.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the tables one after another. For each, it builds the expected TableInfo and
      // compares it with the schema read from the connection. The first mismatch returns an
      // invalid result that names that table and its entity class, so later tables go unchecked; a
      // valid result comes only after all four pass.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUploadQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position: 1 makes id the first and only key
        // column, and 0 leaves a column out of the key. Example: id gives TEXT, notNull=true,
        // pk=1, matching PRIMARY KEY(`id`) in createAllTables.
        _columnsUploadQueue.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("spaceId", TableInfo.Column("spaceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("filename", TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("checksum", TableInfo.Column("checksum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("targets", TableInfo.Column("targets", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull=false appears on exactly the four nullable columns. Flipping one without
        // changing the CREATE statement makes the comparison below fail.
        _columnsUploadQueue.put("albumId", TableInfo.Column("albumId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("uploadId", TableInfo.Column("uploadId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("tusUrl", TableInfo.Column("tusUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("offset", TableInfo.Column("offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadQueue.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUploadQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUploadQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUploadQueue: TableInfo = TableInfo("upload_queue", _columnsUploadQueue, _foreignKeysUploadQueue, _indicesUploadQueue)
        // Reads the table's actual columns, foreign keys and indices from the open database.
        val _existingUploadQueue: TableInfo = read(connection, "upload_queue")
        // Columns, foreign keys and indices must all match. Both expected sets are empty, so any
        // index or foreign key present on the real table also counts as a mismatch.
        if (!_infoUploadQueue.equals(_existingUploadQueue)) {
          // trimMargin strips everything up to each leading '|'. The result starts with
          // 'upload_queue(com.jallador.core.PendingUpload).', then ' Expected:' and ' Found:',
          // each followed by its TableInfo dump.
          return RoomOpenDelegate.ValidationResult(false, """
              |upload_queue(com.jallador.core.PendingUpload).
              | Expected:
              |$_infoUploadQueue
              | Found:
              |$_existingUploadQueue
              """.trimMargin())
        }
        val _columnsUploadCancellations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUploadCancellations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadCancellations.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUploadCancellations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUploadCancellations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUploadCancellations: TableInfo = TableInfo("upload_cancellations", _columnsUploadCancellations, _foreignKeysUploadCancellations, _indicesUploadCancellations)
        val _existingUploadCancellations: TableInfo = read(connection, "upload_cancellations")
        if (!_infoUploadCancellations.equals(_existingUploadCancellations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |upload_cancellations(com.jallador.core.UploadCancellationIntent).
              | Expected:
              |$_infoUploadCancellations
              | Found:
              |$_existingUploadCancellations
              """.trimMargin())
        }
        val _columnsResponseCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsResponseCache.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResponseCache.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysResponseCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesResponseCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoResponseCache: TableInfo = TableInfo("response_cache", _columnsResponseCache, _foreignKeysResponseCache, _indicesResponseCache)
        val _existingResponseCache: TableInfo = read(connection, "response_cache")
        if (!_infoResponseCache.equals(_existingResponseCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |response_cache(com.jallador.core.CachedResponse).
              | Expected:
              |$_infoResponseCache
              | Found:
              |$_existingResponseCache
              """.trimMargin())
        }
        val _columnsFrameFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFrameFiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameFiles.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameFiles.put("checksum", TableInfo.Column("checksum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameFiles.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFrameFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFrameFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFrameFiles: TableInfo = TableInfo("frame_files", _columnsFrameFiles, _foreignKeysFrameFiles, _indicesFrameFiles)
        val _existingFrameFiles: TableInfo = read(connection, "frame_files")
        if (!_infoFrameFiles.equals(_existingFrameFiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |frame_files(com.jallador.core.FrameFile).
              | Expected:
              |$_infoFrameFiles
              | Found:
              |$_existingFrameFiles
              """.trimMargin())
        }
        // Reached only when all four tables matched; the null means no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because no shadow tables or views are declared, so the tracker watches
    // only the four named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "upload_queue", "upload_cancellations", "response_cache", "frame_files")
  }

  public override fun clearAllTables(): Unit {
    // false tells Room there are no foreign keys to account for while clearing. The table list
    // must match the tables built in createAllTables.
    super.performClear(false, "upload_queue", "upload_cancellations", "response_cache", "frame_files")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Records the type converter classes LocalDao_Impl depends on, so Room can check that they
    // were supplied when the database is built.
    _typeConvertersMap.put(LocalDao::class, LocalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty, because the 1→2 migration needs no spec class; this is also why createAutoMigrations
    // ignores its argument.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // The migration holds no state, so a new instance on each call is enough.
    _autoMigrations.add(LocalDatabase_AutoMigration_1_2_Impl())
    return _autoMigrations
  }

  /**
   * Every call returns the same LocalDao_Impl from the lazy holder.
   */
  public override fun dao(): LocalDao = _localDao.value
}
