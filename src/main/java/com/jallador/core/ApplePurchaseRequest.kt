/*
 * Serializable data class that carries one signed transaction string as its only field.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class ApplePurchaseRequest(val signedTransaction: String)
