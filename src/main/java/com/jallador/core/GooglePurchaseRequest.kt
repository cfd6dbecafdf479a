package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class GooglePurchaseRequest(val purchaseToken: String)
