package com.jallador.frame

// Progress of one transfer.
data class FrameTransfer(
    val bytes: Long=0,
    val total: Long=0,
    val error: String?=null
)
