/*
 * Serializable review request carrying action, requestKey and note as required strings, while
 * confirmedNotSent stays null unless supplied.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class NotificationReviewRequest(
    val action: String,
    val requestKey: String,
    val note: String,
    val confirmedNotSent: Boolean? = null,
)
