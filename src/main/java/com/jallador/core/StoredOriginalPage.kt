/*
 * Holds one serializable page of a space's stored originals, with a cursor for the next page and
 * byte totals.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Missing nextCursor or graceStartedAt keys decode as null.
 */
@Serializable
data class StoredOriginalPage(
    val spaceId: String,
    val items: List<StoredOriginal>,
    val nextCursor: String? = null,
    val storedBytes: Long,
    val retainedBytes: Long,
    val uploadingBytes: Long,
    val capacityBytes: Long,
    val keepCapacityBytes: Long,
    val selectedBytes: Long,
    val graceStartedAt: String? = null,
)
