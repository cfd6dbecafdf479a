/*
 * Upgrades the local database from schema version 1 to 2 by adding the upload_cancellations table,
 * keyed by a text id, with a userId column.
 */
package com.jallador.core

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class LocalDatabase_AutoMigration_1_2_Impl : Migration {
  public constructor() : super(1, 2)

  public override fun migrate(connection: SQLiteConnection): Unit {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `upload_cancellations` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, PRIMARY KEY(`id`))")
  }
}
