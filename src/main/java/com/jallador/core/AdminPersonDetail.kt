package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * An admin view of a single person, together with their memberships and support notes.
 */
@Serializable
data class AdminPersonDetail(
    val person: AdminPerson,
    val memberships: List<AdminMembership>,
    val support: List<AdminSupportNote>,
)
