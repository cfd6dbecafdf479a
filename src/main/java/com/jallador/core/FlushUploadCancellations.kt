/*
 * Sends one cancel request for each stored upload-cancellation intent, with at most four running
 * at once on the IO dispatcher. An intent is deleted from the local store only when the server
 * answers with a success status, so failed intents remain for a later flush. The call returns only
 * after every item has finished.
 */
package com.jallador.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun Api.flushUploadCancellations(items: List<UploadCancellationIntent>, identity: Session, client: OkHttpClient) = coroutineScope {
        // Limits the batch to four requests in flight at any time.
        val slots = Semaphore(4)
        items.map { item ->
            async {
                slots.withPermit {
                    // Cancellation is propagated; any other failure for a single item is ignored.
                    try {
                        withContext(Dispatchers.IO) { sendUploadCancellation(item = item, identity = identity, client = client) }
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the caller's scope still stops the whole
                        // batch.
                        throw e
                    } catch (e: Exception) {
                    }
                }
            }
        }.awaitAll()
    }

private suspend fun Api.sendUploadCancellation(item: UploadCancellationIntent, identity: Session, client: OkHttpClient) {
        val request = Request.Builder()
            .url("${getBaseUrl()}/v1/uploads/cancel-request")
            .header("Authorization", "Bearer ${identity.accessToken}")
            .header("x-jallador-user", identity.user.id)
            .post(objectOf("idempotencyKey" to item.id.j()).toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response. A non-success status leaves the record in place.
        client.newCall(request).execute().use { response -> if (response.isSuccessful) dao.removeCancellation(item.id, identity.user.id) }
    }
