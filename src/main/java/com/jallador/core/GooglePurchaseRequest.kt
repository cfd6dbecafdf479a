package com.jallador.core

import kotlinx.serialization.Serializable

// ---------- Billing ----------

@Serializable
data class GooglePurchaseRequest(val purchaseToken: String)
