package com.jallador.core

import kotlinx.serialization.Serializable

/** Admin detail of a space: entitlement, frames, subscriptions, support notes, activity and media jobs. */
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
