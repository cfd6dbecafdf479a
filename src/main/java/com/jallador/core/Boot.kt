package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * 사용자와 스페이스 및 프레임 목록을 하나로 묶은 boot 상태.
 */
@Serializable
data class Boot(val user: User, val spaces: List<Space>, val frames: List<Frame>)
