/*
 * Immutable value of a Long capacity plus Int frames and videoSeconds, compared field by field.
 */
package com.jallador.core

data class Plan(val capacity: Long, val frames: Int, val videoSeconds: Int)
