/*
 * Uploads one staged file, named by its row id, as a WorkManager coroutine job. It asks the server
 * for an upload grant, then either finishes at once (cancelled, already stored, or retry of a
 * failed one) or sends the bytes in chunks over tus, creating the resumable address first when the
 * grant has a storage key, and finally asks the server to complete it. The mutable `item` is
 * written back through the dao after each step, so a later run resumes from the saved address and
 * offset. Every network step first checks that the account generation and signed-in user still
 * match the snapshot taken at start.
 */
package com.jallador.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * The worker builds its own Api from the context. `schedule` runs one worker per upload id.
 */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private val api = Api(context)
    override suspend fun doWork(): Result {
        // A missing id is a malformed request and fails. A missing row means there is nothing left
        // to upload, so the work ends as success.
        val id = inputData.getString("id") ?: return Result.failure()
        // This snapshot is compared by every later ownership check. Any sign-out or switch after
        // this point aborts the upload.
        val generation = api.accountGeneration
        var item = api.dao.upload(id) ?: return Result.success()
        // Rows being cancelled are not restarted. Failure stops WorkManager from retrying them.
        if (item.state in listOf("cancelling", "cancel_failed")) return Result.failure()
        if (api.accountGeneration != generation || api.session?.user?.id != item.userId) return Result.failure()

        // Sends an owned tus request, refreshing the access token once on 401.
        suspend fun transfer(
            grant: UploadGrant,
            builder: Request.Builder,
            create: Boolean = false,
        ): Response {
            // The owner is checked before the token is read, so a request is never sent with
            // another account's token.
            ensureOwner(generation, item)
            val token = api.session?.takeIf { it.user.id == item.userId }?.accessToken
                ?: throw ApiException("session_changed", "Sign in to resume your own uploads.", 401)
            var response = withContext(Dispatchers.IO) { api.http.newCall(builder.header("Authorization", "Bearer $token").build()).execute() }
            try {
                // The account may change while the call is in flight. The response is closed
                // before rethrowing so its connection is released.
                ensureOwner(generation, item)
            } catch (error: Exception) {
                response.close()
                throw error
            }
            // Refreshes once with the rejected token and repeats the call. A second 401 falls
            // through to the rejection below.
            if (response.code == 401) {
                response.close(); api.refreshUserToken(token, item.userId)
                val refreshed = api.session?.takeIf { it.user.id == item.userId }?.accessToken
                    ?: throw ApiException("session_changed", "The sign-in account changed.", 409)
                response = withContext(Dispatchers.IO) { api.http.newCall(builder.header("Authorization", "Bearer $refreshed").build()).execute() }
                try {
                    ensureOwner(generation, item)
                } catch (error: Exception) {
                    response.close()
                    throw error
                }
            }
            // A vanished storage tus address is forgotten and the offset reset, then saved. The
            // IOException is recorded as failed and retried, and the next run creates a fresh
            // address. This branch runs before the 410 rejection.
            if ((response.code == 404 || response.code == 410) && null != grant.storageApiKey && null != item.tusUrl) {
                response.close()
                item = item.copy(tusUrl = null, offset = 0, progress = 0); api.dao.updateUpload(item)
                throw IOException("The resumable address expired. A new upload will start automatically.")
            }
            // A 400 answer to the creation request is handed back to the caller instead of rejecting the upload.
            if (response.code in listOf(401, 403, 410) || (response.code == 400 && !create)) {
                // The status is read before close so the ApiException keeps it.
                val status = response.code; response.close()
                throw ApiException("upload_rejected", "The upload is unavailable. Check your account and sharing permissions.", status)
            }
            return response
        }

        return try {
            // The job is promoted to foreground before any network work so a long upload can keep
            // running.
            setForeground(foreground(item.filename))
            val grant = try {
                // The row id is sent as idempotencyKey, so every run of this row asks the server
                // with the same key.
                val accepted = ownedRequest(item = item, generation = generation, path = "uploads", body = objectOf(
                    "spaceId" to j(item.spaceId), "filename" to j(item.filename), "mime" to j(item.mime),
                    "bytes" to j(item.bytes), "checksum" to j(item.checksum), "targets" to api.json.parseToJsonElement(item.targets),
                    "albumId" to (item.albumId?.let { j(it) } ?: JsonNull), "idempotencyKey" to j(item.id),
                ))
                api.json.decodeFromJsonElement<UploadGrant>(accepted)
            } catch (error: ApiException) {
                // Only a server-side cancellation is handled here. Every other ApiException
                // reaches the outer catch.
                if (error.code != "upload_cancelled") throw error
                // If another user is signed in, this row is left alone instead of being cleaned up
                // under the wrong account.
                if (api.session?.user?.id != item.userId) return Result.failure()
                item = item.copy(state = "cancelling"); api.dao.updateUpload(item)
                withContext(Dispatchers.IO) { File(item.path).delete() }
                api.dao.removeUpload(id); return Result.success()
            }
            ensureOwner(generation, item)
            // Same cleanup as a cancelled creation: mark cancelling, delete the staged copy, drop
            // the row.
            if (grant.state == "cancelled") {
                item = item.copy(uploadId = grant.id, state = "cancelling"); api.dao.updateUpload(item)
                withContext(Dispatchers.IO) { File(item.path).delete() }
                api.dao.removeUpload(id); return Result.success()
            }
            // The server already has the file, so only the state is recorded and the local copy
            // deleted.
            if (grant.state == "ready" || grant.state == "processing") {
                api.dao.updateUpload(item.copy(uploadId = grant.id, state = grant.state, progress = 100, error = null))
                File(item.path).delete(); return Result.success()
            }
            // Without the staged file, only a grant in state failed can be rescued, by asking the
            // server to retry. Otherwise the 400 makes the failure permanent.
            if (!File(item.path).exists()) {
                if (grant.state != "failed") throw ApiException("original_unavailable", "The staged original is unavailable.", 400)
                ownedRequest(item, generation, "uploads/${grant.id}/retry")
                api.dao.updateUpload(item.copy(uploadId = grant.id, state = "processing", progress = 100, error = null)); return Result.success()
            }
            item = item.copy(uploadId = grant.id, state = "uploading"); api.dao.updateUpload(item)
            // A saved address belongs to the storage-key transport. It is cleared when the grant
            // no longer uses that transport.
            if (grant.storageApiKey == null && item.tusUrl != null) {
                item = item.copy(tusUrl = null); api.dao.updateUpload(item)
            }
            // A persisted address wins so an interrupted upload continues rather than starting
            // over.
            var tusUrl = item.tusUrl ?: api.uploadUrl(grant.uploadUrl, grant.transport)
            if (grant.storageApiKey != null && null == item.tusUrl) {
                // Upload-Metadata pairs are "key base64(value)" joined by commas. For example,
                // contentType image/jpeg becomes "contentType aW1hZ2UvanBlZw==". NO_WRAP keeps
                // each value on one line.
                val metadata = mapOf("bucketName" to grant.bucket, "objectName" to grant.objectName, "contentType" to item.mime, "cacheControl" to "3600")
                    .entries.joinToString(",") { (key, value) ->
                        "$key ${Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)}"
                    }
                // The creation request is an empty POST that announces the total length.
                val creation = tusRequest(grant, tusUrl)
                    .header("Upload-Length", item.bytes.toString()).header("Upload-Metadata", metadata)
                    .post(ByteArray(0).toRequestBody())
                transfer(grant, creation, create = true).use {
                    // The server already holds this original; finish it instead of creating it again.
                    if (it.code in listOf(400, 409)) {
                        ownedRequest(item, generation, "uploads/${grant.id}/complete")
                        api.dao.updateUpload(item.copy(uploadId = grant.id, state = "processing", progress = 100, error = null))
                        File(item.path).delete()
                        return Result.success()
                    }
                    if (!it.isSuccessful) throw IOException("Could not start the resumable upload.")
                    // Location is resolved against the request URL, so a relative address also
                    // works.
                    tusUrl = it.request.url.resolve(it.header("Location").orEmpty())!!.toString()
                }
                // The address is saved before any bytes are sent so a crash or retry resumes here.
                item = item.copy(tusUrl = tusUrl); api.dao.updateUpload(item)
            }
            // HEAD asks the server how much it already holds. The locally saved offset is not
            // trusted.
            var offset = transfer(grant, tusRequest(grant, tusUrl).head()).use {
                if (!it.isSuccessful) throw IOException("Could not resume the original.")
                it.header("Upload-Offset")?.toLongOrNull() ?: throw ApiException("invalid_offset", "The upload offset is missing.", 400)
            }
            // Progress is a whole percentage. For example, offset 2,500,000 of 10,000,000 bytes
            // gives 25; an empty file gives 0 until it completes.
            if (offset !in 0..item.bytes) throw ApiException("invalid_offset", "The upload offset is invalid.", 400)
            // coerceAtLeast(1) avoids dividing by zero for an empty file.
            item = item.copy(offset = offset, progress = ((offset * 100) / item.bytes.coerceAtLeast(1)).toInt()); api.dao.updateUpload(item)
            RandomAccessFile(item.path, "r").use { file ->
                while (offset < item.bytes) {
                    // On stop the saved offset stays, and the next run rereads it with HEAD.
                    if (isStopped) return Result.retry()
                    // Chunks are the grant's size or the remainder. For example, 10,000,000 bytes
                    // with 4,000,000 chunks sends 4,000,000, 4,000,000, then 2,000,000.
                    val size = minOf(grant.chunkSize, item.bytes - offset).toInt(); val buffer = ByteArray(size)
                    // readFully throws EOFException, an IOException, if the file became shorter,
                    // so the upload is retried.
                    file.seek(offset); file.readFully(buffer)
                    val request = tusRequest(grant, tusUrl).header("Upload-Offset", offset.toString())
                        .patch(buffer.toRequestBody("application/offset+octet-stream".toMediaType()))
                    transfer(grant, request).use { response ->
                        if (response.code == 409) throw IOException("The upload offset changed. It will resume automatically.")
                        if (!response.isSuccessful) throw IOException("Upload interrupted. It will resume automatically.")
                        val next = response.header("Upload-Offset")?.toLongOrNull()
                            ?: throw ApiException("invalid_offset", "The upload offset is missing.", 400)
                        // The server must advance by exactly the bytes sent. Any other answer is
                        // treated as a permanent offset error.
                        if (next != offset + size || next > item.bytes) throw ApiException("invalid_offset", "The upload offset is invalid.", 400)
                        offset = next
                    }
                    // No guard is needed here: the loop only runs while offset < bytes, so bytes
                    // is at least 1.
                    item = item.copy(offset = offset, progress = ((offset * 100) / item.bytes).toInt())
                    api.dao.updateUpload(item)
                }
            }
            // Completion is requested only after every byte is acknowledged. The staged copy is
            // deleted afterwards.
            ownedRequest(item, generation, "uploads/${grant.id}/complete")
            api.dao.updateUpload(item.copy(state = "processing", progress = 100, error = null)); File(item.path).delete(); Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure during cancellation is kept apart as cancel_failed, which the start of
            // doWork refuses to resume.
            val cancelling = item.state == "cancelling"
            api.dao.updateUpload(item.copy(state = if (cancelling) "cancel_failed" else "failed", error = error.message ?: "Upload interrupted."))
            // Listed statuses end the work. IOExceptions and other statuses are retried with the
            // backoff set in schedule.
            val permanent = error is ApiException && error.status in listOf(400, 401, 403, 404, 409, 410)
            if (permanent) Result.failure() else Result.retry()
        }
    }
    /**
     * Status 409 makes an account change a permanent failure in doWork's catch.
     */
    private fun ensureOwner(generation: Long, item: PendingUpload) {
        if (api.accountGeneration != generation || api.session?.user?.id != item.userId) {
            throw ApiException("session_changed", "The sign-in account changed.", 409)
        }
    }
    /**
     * Checks ownership locally, then passes the expected user and generation on to api.raw.
     */
    private suspend fun ownedRequest(
        item: PendingUpload, generation: Long, path: String, method: String = "POST", body: JsonObject = objectOf(),
    ): JsonElement {
        ensureOwner(generation, item)
        return api.raw(path, method = method, body = body, expectedUserId = item.userId, expectedGeneration = generation)
    }
    /**
     * Returns a fresh builder each call. The apikey header is added only for grants that carry a
     * storage key.
     */
    private fun tusRequest(grant: UploadGrant, url: String): Request.Builder {
        val builder = Request.Builder().url(url).header("Tus-Resumable", "1.0.0")
        grant.storageApiKey?.let { builder.header("apikey", it) }
        return builder
    }

    /**
     * The channel is created only on API 26+, where channels exist. The data-sync service type is
     * passed only on API 29+. All uploads share notification id 1101.
     */
    private fun foreground(name: String): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager?.createNotificationChannel(NotificationChannel("uploads", "Memory uploads", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, "uploads").setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Sharing your memories").setContentText(name).setOngoing(true).build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundInfo(1101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else ForegroundInfo(1101, notification)
    }

    companion object {
        /**
         * One unique work name per upload. KEEP leaves an already queued or running job in place,
         * while resume uses REPLACE to restart it. Retries wait 30 s, then back off exponentially,
         * and only run with a connected network.
         */
        fun schedule(context: Context, id: String, resume: Boolean = false) {
            val request = OneTimeWorkRequestBuilder<UploadWorker>().setInputData(workDataOf("id" to id))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
            WorkManager.getInstance(context).enqueueUniqueWork("upload-$id", if (resume) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request)
        }
    }
}
