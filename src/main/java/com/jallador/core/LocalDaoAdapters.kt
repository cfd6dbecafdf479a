/*
 * Binds entity fields to statement parameters for Room's insert and update adapters on
 * upload_queue, upload_cancellations, response_cache and frame_files. Each adapter pairs a fixed
 * query from createQuery with a bind that fills its ? placeholders by 1-based index, in column
 * order. The upload queue's insert and update share bindPendingUpload for sixteen values, and the
 * update binds the id once more for its WHERE. Inserts use INSERT OR REPLACE, so a clash on an
 * existing key overwrites that row instead of failing.
 */
package com.jallador.core

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PendingUploadInsertAdapter : EntityInsertAdapter<PendingUpload>() {
  /**
   * Column order here must match the indexes in bindPendingUpload, so a new column needs a name
   * here, a placeholder and a bind at the next index.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `upload_queue` (`id`,`userId`,`spaceId`,`filename`,`path`,`mime`,`bytes`,`checksum`,`targets`,`albumId`,`uploadId`,`tusUrl`,`offset`,`state`,`progress`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PendingUpload) {
    bindPendingUpload(statement, entity)
  }
}

internal class PendingUploadUpdateAdapter : EntityDeleteOrUpdateAdapter<PendingUpload>() {
  /**
   * OR ABORT stops on a constraint conflict instead of replacing, and SET rewrites id with its own
   * value.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `upload_queue` SET `id` = ?,`userId` = ?,`spaceId` = ?,`filename` = ?,`path` = ?,`mime` = ?,`bytes` = ?,`checksum` = ?,`targets` = ?,`albumId` = ?,`uploadId` = ?,`tusUrl` = ?,`offset` = ?,`state` = ?,`progress` = ?,`error` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: PendingUpload) {
    bindPendingUpload(statement, entity)
    // Fills the 17th placeholder, the WHERE id; in SQLite an unbound parameter is NULL, which
    // would match no row.
    statement.bindText(17, entity.id)
  }
}

internal class UploadCancellationIntentInsertAdapter : EntityInsertAdapter<UploadCancellationIntent>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `upload_cancellations` (`id`,`userId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: UploadCancellationIntent) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.userId)
  }
}

internal class CachedResponseInsertAdapter : EntityInsertAdapter<CachedResponse>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `response_cache` (`key`,`json`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CachedResponse) {
    statement.bindText(1, entity.key)
    statement.bindText(2, entity.json)
  }
}

internal class FrameFileInsertAdapter : EntityInsertAdapter<FrameFile>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `frame_files` (`id`,`path`,`checksum`,`metadata`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FrameFile) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.path)
    statement.bindText(3, entity.checksum)
    statement.bindText(4, entity.metadata)
  }
}

/**
 * Fills indexes 1 to 16 in the order both upload_queue queries list the columns; progress is
 * widened to a Long for bindLong.
 */
private fun bindPendingUpload(statement: SQLiteStatement, entity: PendingUpload) {
  statement.bindText(1, entity.id)
  statement.bindText(2, entity.userId)
  statement.bindText(3, entity.spaceId)
  statement.bindText(4, entity.filename)
  statement.bindText(5, entity.path)
  statement.bindText(6, entity.mime)
  statement.bindLong(7, entity.bytes)
  statement.bindText(8, entity.checksum)
  statement.bindText(9, entity.targets)
  // The four nullable text columns are bound as SQL NULL when absent.
  if (entity.albumId == null) statement.bindNull(10) else statement.bindText(10, entity.albumId)
  if (entity.uploadId == null) statement.bindNull(11) else statement.bindText(11, entity.uploadId)
  if (entity.tusUrl == null) statement.bindNull(12) else statement.bindText(12, entity.tusUrl)
  statement.bindLong(13, entity.offset)
  statement.bindText(14, entity.state)
  statement.bindLong(15, entity.progress.toLong())
  if (entity.error == null) statement.bindNull(16) else statement.bindText(16, entity.error)
}
