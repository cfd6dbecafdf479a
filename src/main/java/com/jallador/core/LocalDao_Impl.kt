/*
 * Implements LocalDao on top of one RoomDatabase for four tables: upload_queue,
 * upload_cancellations, response_cache and frame_files. Single-entity writes go through insert and
 * update adapters built once in init. Every other query prepares its SQL on a connection lent by
 * performSuspending, binds arguments by 1-based position and resolves result columns by name. It
 * then steps through rows into entity objects and closes the statement in a finally block. Two
 * methods return Flows that re-run their query when their table changes, and two wrap the
 * interface's default bodies in a single transaction.
 */
package com.jallador.core

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The class holds only the database and five adapters, all assigned in init and never reassigned,
 * so one instance can serve concurrent callers as far as its own fields go.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REMOVAL")
public class LocalDao_Impl(
  __db: RoomDatabase,
) : LocalDao {
  /**
   * Every method hands this database to performSuspending, performInTransactionSuspending or
   * createFlow, which supply the connection each block runs on.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every saveUpload call; how columns are bound and what happens on a
   * duplicate key is decided inside PendingUploadInsertAdapter.
   */
  private val __insertAdapterOfPendingUpload: EntityInsertAdapter<PendingUpload>

  private val __insertAdapterOfUploadCancellationIntent: EntityInsertAdapter<UploadCancellationIntent>

  private val __insertAdapterOfCachedResponse: EntityInsertAdapter<CachedResponse>

  private val __insertAdapterOfFrameFile: EntityInsertAdapter<FrameFile>

  /**
   * Used only by updateUpload; its handle call reports how many rows it changed.
   */
  private val __updateAdapterOfPendingUpload: EntityDeleteOrUpdateAdapter<PendingUpload>
  /**
   * The constructor parameter has the same name as the field, so the this. prefix is what makes
   * each assignment target the field.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPendingUpload = PendingUploadInsertAdapter()
    this.__insertAdapterOfUploadCancellationIntent = UploadCancellationIntentInsertAdapter()
    this.__insertAdapterOfCachedResponse = CachedResponseInsertAdapter()
    this.__insertAdapterOfFrameFile = FrameFileInsertAdapter()
    this.__updateAdapterOfPendingUpload = PendingUploadUpdateAdapter()
  }

  /**
   * The flags request a writable connection (isReadOnly = false) and a transaction (inTransaction
   * = true); the result is Unit, so no row id is reported back.
   */
  public override suspend fun saveUpload(upload: PendingUpload): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingUpload.insert(_connection, upload)
  }

  /**
   * Same write path as saveUpload, using the cancellation adapter against its own table.
   */
  public override suspend fun saveCancellation(item: UploadCancellationIntent): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUploadCancellationIntent.insert(_connection, item)
  }

  /**
   * Same write path, storing one CachedResponse through its adapter.
   */
  public override suspend fun saveCache(cache: CachedResponse): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedResponse.insert(_connection, cache)
  }

  /**
   * Same write path, storing one FrameFile through its adapter.
   */
  public override suspend fun saveFrameFile(file: FrameFile): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFrameFile.insert(_connection, file)
  }

  /**
   * Returns the number of rows the update touched, so a caller can tell that the row no longer
   * exists when it gets 0 rather than 1.
   */
  public override suspend fun updateUpload(upload: PendingUpload): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    // With one entity the sum starts at 0 and receives a single handle count, so the result equals
    // that count.
    _result += __updateAdapterOfPendingUpload.handle(_connection, upload)
    _result
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun replaceExpiredUpload(old: PendingUpload, next: PendingUpload): Boolean = performInTransactionSuspending(__db) {
    // The super call runs LocalDao's default body; DAO calls it makes on this database use the
    // surrounding transaction, so if the body throws, their writes roll back together.
    super@LocalDao_Impl.replaceExpiredUpload(old, next)
  }

  /**
   * Same pattern as replaceExpiredUpload: the interface's default retireUpload body runs as one
   * transaction.
   */
  public override suspend fun retireUpload(item: PendingUpload): Unit = performInTransactionSuspending(__db) {
    super@LocalDao_Impl.retireUpload(item)
  }

  /**
   * Without ORDER BY, rows come back in whatever order SQLite scans them, so callers should not
   * rely on insertion order here.
   */
  public override suspend fun allUploads(): List<PendingUpload> {
    val _sql: String = "SELECT * FROM upload_queue"
    // Read-only connection and no transaction, since a single SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name because SELECT * order follows the table definition; if a
        // column is renamed or dropped, this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
        val _columnIndexOfTusUrl: Int = getColumnIndexOrThrow(_stmt, "tusUrl")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        // An empty table yields an empty list, never null.
        val _result: MutableList<PendingUpload> = mutableListOf()
        // step returns true for each row and false once rows run out, ending the loop.
        while (_stmt.step()) {
          val _item: PendingUpload
          val _tmpId: String
          // Non-null columns are read without an isNull check, so the mapping relies on the schema
          // keeping them NOT NULL.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          // The four optional columns are tested with isNull first, so SQL NULL becomes Kotlin
          // null and every other value is read as text.
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpUploadId: String?
          if (_stmt.isNull(_columnIndexOfUploadId)) {
            _tmpUploadId = null
          } else {
            _tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
          }
          val _tmpTusUrl: String?
          if (_stmt.isNull(_columnIndexOfTusUrl)) {
            _tmpTusUrl = null
          } else {
            _tmpTusUrl = _stmt.getText(_columnIndexOfTusUrl)
          }
          val _tmpOffset: Long
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          // Progress is stored as an integer and read as Long, then narrowed; toInt keeps the low
          // 32 bits, so 4294967297 would arrive as 1.
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          // Arguments are positional and must follow PendingUpload's constructor order; reordering
          // that class's parameters without updating this call would put values into the wrong
          // fields.
          _item = PendingUpload(_tmpId,_tmpUserId,_tmpSpaceId,_tmpFilename,_tmpPath,_tmpMime,_tmpBytes,_tmpChecksum,_tmpTargets,_tmpAlbumId,_tmpUploadId,_tmpTusUrl,_tmpOffset,_tmpState,_tmpProgress,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  /**
   * rowid DESC puts the highest rowid first, which for a rowid table usually means the most
   * recently inserted row first, unlike allUploads.
   */
  public override fun watchUploads(): Flow<List<PendingUpload>> {
    val _sql: String = "SELECT * FROM upload_queue ORDER BY rowid DESC"
    // The table list drives invalidation: any write to upload_queue re-runs the block and emits a
    // fresh list, while writes to other tables do not.
    return createFlow(__db, false, arrayOf("upload_queue")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
        val _columnIndexOfTusUrl: Int = getColumnIndexOrThrow(_stmt, "tusUrl")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<PendingUpload> = mutableListOf()
        // Row mapping matches allUploads column for column; a change to PendingUpload's columns
        // must be made in every such block.
        while (_stmt.step()) {
          val _item: PendingUpload
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpUploadId: String?
          if (_stmt.isNull(_columnIndexOfUploadId)) {
            _tmpUploadId = null
          } else {
            _tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
          }
          val _tmpTusUrl: String?
          if (_stmt.isNull(_columnIndexOfTusUrl)) {
            _tmpTusUrl = null
          } else {
            _tmpTusUrl = _stmt.getText(_columnIndexOfTusUrl)
          }
          val _tmpOffset: Long
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = PendingUpload(_tmpId,_tmpUserId,_tmpSpaceId,_tmpFilename,_tmpPath,_tmpMime,_tmpBytes,_tmpChecksum,_tmpTargets,_tmpAlbumId,_tmpUploadId,_tmpTusUrl,_tmpOffset,_tmpState,_tmpProgress,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one queue row by its id, returning null when none matches.
   */
  public override suspend fun upload(id: String): PendingUpload? {
    val _sql: String = "SELECT * FROM upload_queue WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding positions start at 1 and match the single ? in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
        val _columnIndexOfTusUrl: Int = getColumnIndexOrThrow(_stmt, "tusUrl")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: PendingUpload?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpUploadId: String?
          if (_stmt.isNull(_columnIndexOfUploadId)) {
            _tmpUploadId = null
          } else {
            _tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
          }
          val _tmpTusUrl: String?
          if (_stmt.isNull(_columnIndexOfTusUrl)) {
            _tmpTusUrl = null
          } else {
            _tmpTusUrl = _stmt.getText(_columnIndexOfTusUrl)
          }
          val _tmpOffset: Long
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _result = PendingUpload(_tmpId,_tmpUserId,_tmpSpaceId,_tmpFilename,_tmpPath,_tmpMime,_tmpBytes,_tmpChecksum,_tmpTargets,_tmpAlbumId,_tmpUploadId,_tmpTusUrl,_tmpOffset,_tmpState,_tmpProgress,_tmpError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Any state string other than exactly 'ready' or 'cancelled' counts as pending; the comparison
   * is case-sensitive, so a row with state 'Ready' would still be returned.
   */
  public override suspend fun pending(user: String): List<PendingUpload> {
    val _sql: String = "SELECT * FROM upload_queue WHERE userId=? AND state NOT IN ('ready','cancelled')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The user id fills the only placeholder; the state list is fixed in the SQL and is not a
        // parameter.
        _stmt.bindText(_argIndex, user)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSpaceId: Int = getColumnIndexOrThrow(_stmt, "spaceId")
        val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfUploadId: Int = getColumnIndexOrThrow(_stmt, "uploadId")
        val _columnIndexOfTusUrl: Int = getColumnIndexOrThrow(_stmt, "tusUrl")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<PendingUpload> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingUpload
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSpaceId: String
          _tmpSpaceId = _stmt.getText(_columnIndexOfSpaceId)
          val _tmpFilename: String
          _tmpFilename = _stmt.getText(_columnIndexOfFilename)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpUploadId: String?
          if (_stmt.isNull(_columnIndexOfUploadId)) {
            _tmpUploadId = null
          } else {
            _tmpUploadId = _stmt.getText(_columnIndexOfUploadId)
          }
          val _tmpTusUrl: String?
          if (_stmt.isNull(_columnIndexOfTusUrl)) {
            _tmpTusUrl = null
          } else {
            _tmpTusUrl = _stmt.getText(_columnIndexOfTusUrl)
          }
          val _tmpOffset: Long
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = PendingUpload(_tmpId,_tmpUserId,_tmpSpaceId,_tmpFilename,_tmpPath,_tmpMime,_tmpBytes,_tmpChecksum,_tmpTargets,_tmpAlbumId,_tmpUploadId,_tmpTusUrl,_tmpOffset,_tmpState,_tmpProgress,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the given user's cancellation intents; an unknown user gives an empty list.
   */
  public override suspend fun cancellations(user: String): List<UploadCancellationIntent> {
    val _sql: String = "SELECT * FROM upload_cancellations WHERE userId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, user)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _result: MutableList<UploadCancellationIntent> = mutableListOf()
        while (_stmt.step()) {
          val _item: UploadCancellationIntent
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          // Only id and userId are read, since the intent has just those two columns.
          _item = UploadCancellationIntent(_tmpId,_tmpUserId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike cancellations(user), this watches every user's intents, and it re-emits on any write to
   * upload_cancellations.
   */
  public override fun watchCancellations(): Flow<List<UploadCancellationIntent>> {
    val _sql: String = "SELECT * FROM upload_cancellations"
    return createFlow(__db, false, arrayOf("upload_cancellations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _result: MutableList<UploadCancellationIntent> = mutableListOf()
        while (_stmt.step()) {
          val _item: UploadCancellationIntent
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          _item = UploadCancellationIntent(_tmpId,_tmpUserId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the cached JSON for an exact key, or null on a miss.
   */
  public override suspend fun cache(key: String): CachedResponse? {
    val _sql: String = "SELECT * FROM response_cache WHERE key=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: CachedResponse?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = CachedResponse(_tmpKey,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every stored frame file with no filter or ordering.
   */
  public override suspend fun frameFiles(): List<FrameFile> {
    val _sql: String = "SELECT * FROM frame_files"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfChecksum: Int = getColumnIndexOrThrow(_stmt, "checksum")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _result: MutableList<FrameFile> = mutableListOf()
        while (_stmt.step()) {
          val _item: FrameFile
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpChecksum: String
          _tmpChecksum = _stmt.getText(_columnIndexOfChecksum)
          val _tmpMetadata: String
          // Metadata is read with no isNull check, so a NULL in that column is not mapped to a
          // Kotlin null here.
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          _item = FrameFile(_tmpId,_tmpPath,_tmpChecksum,_tmpMetadata)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all of the user's queue rows whatever their state, a wider set than pending(user)
   * returns.
   */
  public override suspend fun clearUploads(user: String) {
    val _sql: String = "DELETE FROM upload_queue WHERE userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, user)
        // One step executes the DELETE; the number of deleted rows is not returned, so zero
        // matches is silent.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by id alone, with no user check, unlike removeCancellation.
   */
  public override suspend fun removeUpload(id: String) {
    val _sql: String = "DELETE FROM upload_queue WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both id and user must match, so passing another user's id deletes nothing.
   */
  public override suspend fun removeCancellation(id: String, user: String) {
    val _sql: String = "DELETE FROM upload_cancellations WHERE id=? AND userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The second placeholder is userId, so the binding order must follow the WHERE clause
        // order.
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every cancellation intent for one user; other users' rows stay.
   */
  public override suspend fun clearCancellations(user: String) {
    val _sql: String = "DELETE FROM upload_cancellations WHERE userId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the whole cache table for all users and key types.
   */
  public override suspend fun clearCache() {
    val _sql: String = "DELETE FROM response_cache"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearUserCache(prefix: String) {
    // The argument is a LIKE pattern, not a plain prefix: "u1:%" deletes every key starting with
    // u1:, while "u1:" deletes only that exact key. An underscore in it matches any one character,
    // and SQLite matches ASCII letters case-insensitively.
    val _sql: String = "DELETE FROM response_cache WHERE `key` LIKE ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearOtherUserCache(keep: String) {
    // Keeps three groups: keys matching keep, keys starting with device: and keys starting with
    // public:; everything else goes. With keep = "u1:%", "u2:feed" is deleted while "u1:feed",
    // "device:id" and "public:home" survive.
    val _sql: String = "DELETE FROM response_cache WHERE `key` NOT LIKE ? AND `key` NOT LIKE 'device:%' AND `key` NOT LIKE 'public:%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, keep)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one frame file row by id; a missing id changes nothing.
   */
  public override suspend fun removeFrameFile(id: String) {
    val _sql: String = "DELETE FROM frame_files WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties frame_files entirely.
   */
  public override suspend fun clearFrameFiles() {
    val _sql: String = "DELETE FROM frame_files"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no converter classes, consistent with every column here being read straight as
     * String, Long or Int.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
