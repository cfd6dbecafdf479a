/*
 * Lists the stages of a software update, from idle through checking and downloading to ready or
 * error.
 */
package com.jallador.frame

enum class UpdatePhase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, VERIFYING, READY, ERROR }
