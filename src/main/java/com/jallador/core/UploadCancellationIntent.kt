package com.jallador.core

import androidx.room.Entity
import androidx.room.PrimaryKey

// UploadCancellationIntent - intent for cancelling upload operations
@Entity(tableName = "upload_cancellations")
data class UploadCancellationIntent(
    @PrimaryKey val id: String,
    val userId: String
)
