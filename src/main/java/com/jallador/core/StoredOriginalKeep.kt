package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Body of PATCH spaces/{spaceId}/originals/{source}/{id}.
 */
@Serializable
data class StoredOriginalKeep(val keepOnDowngrade: Boolean)
