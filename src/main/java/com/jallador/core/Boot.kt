package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * The boot state: the user together with their spaces and frames.
 */
@Serializable
data class Boot(val user: User, val spaces: List<Space>, val frames: List<Frame>)
