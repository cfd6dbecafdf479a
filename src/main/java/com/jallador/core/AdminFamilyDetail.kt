package com.jallador.core

import kotlinx.serialization.Serializable

/** Detail admin sebuah space: entitlement, frame, langganan, catatan dukungan, aktivitas, dan job media. */
@Serializable
data class AdminFamilyDetail(
    val space: AdminFamily,
    val entitlement: Entitlement,
    val frames: List<AdminDevice>,
    val subscriptions: AdminSubscriptionPage,
    val support: List<AdminSupportNote>,
    val activity: List<AdminActivity>,
    val jobs: List<AdminMediaJob>,
    val checkedAt: String,
    val gracePending: Boolean
)
