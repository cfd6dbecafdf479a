/*
 * Holds one immutable snapshot of the frame's pairing, library, playback, sync and transfer
 * status. Every field has a default, so an empty instance stands for a frame with nothing loaded
 * yet, and per-transfer progress is kept in a map from a string key to FrameTransfer.
 */
package com.jallador.frame

import com.jallador.core.Manifest
import com.jallador.core.PairingRegistration
import com.jallador.core.User
import com.jallador.core.WeatherSnapshot

/**
 * As a data class it is replaced through copy instead of being mutated, and two states with equal
 * fields compare equal.
 */
data class FrameState(
    val pairing: PairingRegistration?=null, // Pairing registration details
    val pending: User?=null, // Pending user
    val bound: Boolean = false, // Whether the frame is bound
    val manifest: Manifest?=null, // Current manifest
    val playlist: List<Playback> = emptyList(), // Playback entries
    val error: String?=null, // Error message when present
    val syncing: Boolean = false, // Whether a sync is in progress
    val currentAsset: String?=null, // Current asset identifier
    val playbackStep: Long=0,   // Playback step counter
    val paused: Boolean=false,  // Whether playback is paused
    val notice: String?=null,   // Notice message when present
    val lastSync: Long?=null,   // Time of the last sync
    val weather: WeatherSnapshot?=null, // Weather snapshot
    val settingsConflict: Boolean=false, // Whether settings are in conflict
    val transfers: Map<String, FrameTransfer> = emptyMap(), // Transfer progress entries
    val libraryBusy: Boolean = false,   // Whether a library change is in progress
    val offlineSince: Long?=null, // Time the server stopped answering
)
