/*
 * Both fields default to null, so a decoded patch can carry either field, both or neither.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AssetPatch(val caption: String? = null, val keepOnDowngrade: Boolean? = null)
