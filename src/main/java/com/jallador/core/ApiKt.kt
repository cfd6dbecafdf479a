/*
 * Builds kotlinx JSON values from plain Kotlin values through the short j() helpers and objectOf.
 * It also hashes bytes to lowercase hex with SHA-256.
 */
package com.jallador.core

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * If a key appears twice, mapOf keeps the last pair's value.
 */
fun objectOf(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(mapOf(*pairs))

fun String.j(): JsonPrimitive = JsonPrimitive(this)

fun Boolean.j(): JsonPrimitive = JsonPrimitive(this)

fun Number.j(): JsonPrimitive = JsonPrimitive(this)

fun List<String>.j(): JsonArray = JsonArray(map { it.j() })

/**
 * Each nullable overload would otherwise have the same JVM signature as the matching extension
 * above, so it needs its own JvmName.
 */
@JvmName("jString")
fun j(value: String?): JsonPrimitive = JsonPrimitive(value)

@JvmName("jBoolean")
fun j(value: Boolean?): JsonPrimitive = JsonPrimitive(value)

@JvmName("jNumber")
fun j(value: Number?): JsonPrimitive = JsonPrimitive(value)

@JvmName("jList")
fun j(value: List<String>): JsonArray = value.j()

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
