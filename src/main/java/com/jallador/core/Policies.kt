/*
 * Stateless helpers that parse invite input, map a tier to a Plan, test whether FrameSettings is
 * in its sleep window and format byte counts. The sleep check requires timezone, sleepStart and
 * sleepEnd to parse, or it throws.
 */
package com.jallador.core

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

// Accepts either a bare invitation token or an app/web invite link carrying one.
fun invitationCode(value: String): String? {
    val trimmed = value.trim()
    val token = Regex("^[A-Za-z0-9_-]{20,200}$")
    if (token.matches(trimmed)) return trimmed
    // Unparseable input returns null rather than throwing.
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
    val parts = uri.path.orEmpty().split("/").filter { it.isNotEmpty() }
    val candidate = when {
        uri.scheme?.lowercase() in listOf("skyzoo", "jallador") &&
            uri.host.equals("invite", ignoreCase = true) &&
            parts.size == 1 -> parts[0]
        uri.scheme?.lowercase() in listOf("http", "https") &&
            uri.host != null &&
            parts.size == 2 &&
            parts[0] == "invite" -> parts[1]
        else -> null
    }
    // A segment taken from a link must meet the same 20 to 200 character rule as a bare token.
    return candidate?.takeIf(token::matches)
}

/**
 * Any unrecognised tier, including an empty string, gets the smallest plan.
 */
fun plan(tier: String): Plan = when (tier) {
    "family" -> Plan(25L * 1000 * 1000 * 1000, 5, 120)
    "premium" -> Plan(100L * 1000 * 1000 * 1000, 10, 120)
    else -> Plan(1L * 1000 * 1000 * 1000, 1, 15)
}

// Checks the sleep windows starting yesterday and today so that spans crossing midnight are covered.
fun FrameSettings.sleeping(now: Instant = Instant.now()): Boolean {
    // Equal start and end times mean no window at all, not a full day.
    if (!sleepEnabled || sleepStart == sleepEnd) return false
    val zone = ZoneId.of(timezone)
    val today = now.atZone(zone).toLocalDate()
    val start = LocalTime.parse(sleepStart)
    val end = LocalTime.parse(sleepEnd)
    return listOf(today.minusDays(1), today).any { date ->
        val startAt = date.atTime(start).atZone(zone).withEarlierOffsetAtOverlap().toInstant()
        // For 22:00 to 06:00 the window ends on the next date, so yesterday's window covers 03:00
        // today.
        val endDate = if (start < end) date else date.plusDays(1)
        // Earlier offset at start and later offset at end keep the window as wide as possible
        // across clock-change overlaps.
        val endAt = endDate.atTime(end).atZone(zone).withLaterOffsetAtOverlap().toInstant()
        now >= startAt && now < endAt
    }
}

fun prettyBytes(bytes: Long): String {
    val gb = bytes >= 1000L * 1000 * 1000
    // Decimal units: 1,500,000,000 gives 1.5 GB, while 999,999,999 rounds to 1000.0 MB.
    val value = if (gb) bytes / 1e9 else bytes / 1e6
    return if (gb) "%.1f GB".format(value) else "%.1f MB".format(value)
}
