/*
 * Exposes a remote JSON API as one suspend Kotlin method per endpoint. Each method builds a
 * relative path, passes it to the injected APITransport along with an HTTP verb and an optional
 * JSON object body, then decodes the returned JsonElement into a typed model. Every path segment
 * and query value goes through URLEncoder with UTF-8, and a null optional query value leaves its
 * parameter out. One Json instance both encodes request bodies and decodes responses, so its
 * settings apply in both directions. The client keeps no mutable state of its own and imposes no
 * order among calls; they share only the transport and the Json configuration.
 */
package com.jallador.core

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Needs a transport that performs the requests. The default Json skips response keys that no model
 * declares instead of failing, and with explicitNulls off it leaves null properties out of encoded
 * bodies and reads absent nullable properties as null.
 */
public class GeneratedClient(
    private val transport: APITransport,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) {
  // GET calls pass a null body. If the response does not fit Boot, decodeFromJsonElement throws a
  // SerializationException and the caller gets no partial result.
  public suspend fun get_me(): Boot {
    val path = "me"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(Boot.serializer(), element)
  }

  // This DELETE carries an encoded request body, unlike delete_frames_id, which sends null; the
  // server receives the request's fields, not a path id.
  public suspend fun delete_me(body: DeleteAccountRequest): MutationResult {
    val path = "me"
    val bodyElement = json.encodeToJsonElement(DeleteAccountRequest.serializer(), body).jsonObject
    val element = transport.send(path, "DELETE", bodyElement)
    return json.decodeFromJsonElement(MutationResult.serializer(), element)
  }

  // ListSerializer wraps the element serializer, so the response must be a JSON array; each entry
  // decodes as Space, and an empty array yields an empty list.
  public suspend fun get_spaces(): List<Space> {
    val path = "spaces"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(ListSerializer(Space.serializer()), element)
  }

  public suspend fun get_spaces_id_entitlement(id: String): Entitlement {
    // URLEncoder applies form encoding, so an id of "a b/c" becomes "a+b%2Fc". The slash is
    // escaped, so the id cannot add an extra path segment, and the path becomes
    // "spaces/a+b%2Fc/entitlement".
    val encodedId = URLEncoder.encode(id, "UTF-8")
    val path = "spaces/$encodedId/entitlement"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(Entitlement.serializer(), element)
  }

  // Uses PUT with an encoded ActiveFramesRequest body; the response is read as a MutationResult,
  // not as the updated space.
  public suspend fun put_spaces_id_active_frames(id: String, body: ActiveFramesRequest): MutationResult {
    val encodedId = URLEncoder.encode(id, "UTF-8")
    val path = "spaces/$encodedId/active-frames"
    val bodyElement = json.encodeToJsonElement(ActiveFramesRequest.serializer(), body).jsonObject
    val element = transport.send(path, "PUT", bodyElement)
    return json.decodeFromJsonElement(MutationResult.serializer(), element)
  }

  // Reuses NameRequest, the same body type that patch_albums_id sends, so one change to that model
  // affects both renames.
  public suspend fun patch_spaces_id_name(id: String, body: NameRequest): MutationResult {
    val encodedId = URLEncoder.encode(id, "UTF-8")
    val path = "spaces/$encodedId/name"
    val bodyElement = json.encodeToJsonElement(NameRequest.serializer(), body).jsonObject
    val element = transport.send(path, "PATCH", bodyElement)
    return json.decodeFromJsonElement(MutationResult.serializer(), element)
  }

  public suspend fun get_frames(spaceId: String? = null): List<Frame> {
    val path = "frames"
    // listOfNotNull drops a null spaceId, which leaves params empty. A spaceId of "x y" gives
    // "spaceId=x+y", and an empty string is still non-null and gives "spaceId=" with no value.
    val params = listOfNotNull(
      spaceId?.let { "spaceId=${URLEncoder.encode(it, "UTF-8")}" },
    ).joinToString("&")
    // The question mark is added only when a parameter survived, so an unfiltered call requests
    // plain "frames" and a filtered one requests "frames?spaceId=x+y".
    val suffix = if (params.isEmpty()) "" else "?$params"
    val element = transport.send("$path$suffix", "GET", null)
    return json.decodeFromJsonElement(ListSerializer(Frame.serializer()), element)
  }

  // Sends the claim as a POST body rather than in the path, because the frame being claimed has no
  // id in this route.
  public suspend fun post_frames_claim(body: ClaimRequest): MutationResult {
    val path = "frames/claim"
    val bodyElement = json.encodeToJsonElement(ClaimRequest.serializer(), body).jsonObject
    val element = transport.send(path, "POST", bodyElement)
    return json.decodeFromJsonElement(MutationResult.serializer(), element)
  }

    // Only the id identifies the frame, so the DELETE sends a null body; the result says whether
    // the removal went through.
    suspend fun delete_frames_id(id: String): MutationResult {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8")
        val element = transport.send(path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    // The response decodes as a FrameSettingsSnapshot, the same type that get_frames_id_settings
    // and get_device_settings read, rather than as a MutationResult.
    suspend fun patch_frames_id_settings(id: String, body: SettingsPatch): FrameSettingsSnapshot {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/settings"
        val bodyJson = json.encodeToJsonElement(SettingsPatch.serializer(), body).jsonObject
        val element = transport.send(path, "PATCH", bodyJson)
        return json.decodeFromJsonElement(FrameSettingsSnapshot.serializer(), element)
    }

    // Returns the frame's content as a plain list of Asset, with no paging; an empty array gives
    // an empty list.
    suspend fun get_frames_id_content(id: String): List<Asset> {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/content"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(ListSerializer(Asset.serializer()), element)
    }

    suspend fun get_frames_id_members(id: String): List<Member> {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/members"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(ListSerializer(Member.serializer()), element)
    }

    // Each path parameter is encoded on its own: id "f1" and member "m 2" give
    // "frames/f1/members/m+2", so neither value can spill into the other's segment.
    suspend fun patch_frames_id_members_member(id: String, member: String, body: MemberPatch): MutationResult {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/members/" + URLEncoder.encode(member, "UTF-8")
        val bodyJson = json.encodeToJsonElement(MemberPatch.serializer(), body).jsonObject
        val element = transport.send(path, "PATCH", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    // Decodes the response as the Invitation that was created, not as a MutationResult.
    suspend fun post_frames_id_invitations(id: String, body: InviteRequest): Invitation {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/invitations"
        val bodyJson = json.encodeToJsonElement(InviteRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(Invitation.serializer(), element)
    }

    // Shares its path and AlbumSyncRequest body with delete_frames_id_albums below; only the verb,
    // POST here, tells the server which operation to perform.
    suspend fun post_frames_id_albums(id: String, body: AlbumSyncRequest): MutationResult {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/albums"
        val bodyJson = json.encodeToJsonElement(AlbumSyncRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    // Same path and body as the POST above, sent with DELETE; an HTTP stack that ignores DELETE
    // bodies would lose the album list.
    suspend fun delete_frames_id_albums(id: String, body: AlbumSyncRequest): MutationResult {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/albums"
        val bodyJson = json.encodeToJsonElement(AlbumSyncRequest.serializer(), body).jsonObject
        val element = transport.send(path, "DELETE", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    // The invitation is identified by the AcceptRequest body, not by a path segment.
    suspend fun post_invitations_accept(body: AcceptRequest): MutationResult {
        val path = "invitations/accept"
        val bodyJson = json.encodeToJsonElement(AcceptRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    suspend fun get_albums(spaceId: String? = null): List<Album> {
        // Builds the whole call in one expression. listOf(...).filterNotNull() works like
        // listOfNotNull, a null spaceId gives "albums", and "s1" gives "albums?spaceId=s1". The
        // reified decodeFromJsonElement looks up the List<Album> serializer from the json
        // instance's module.
        return json.decodeFromJsonElement<List<Album>>(transport.send("albums" + listOf(spaceId?.let { "spaceId=" + URLEncoder.encode(it, "UTF-8") }).filterNotNull().joinToString("&").let { query -> if (query.isEmpty()) "" else "?$query" }, "GET", null))
    }

    suspend fun post_albums(body: AlbumRequest): Album {
        // The reified encodeToJsonElement picks the serializer for the static type AlbumRequest,
        // so a subclass instance would be encoded only as AlbumRequest.
        return json.decodeFromJsonElement<Album>(transport.send("albums", "POST", json.encodeToJsonElement<AlbumRequest>(body).jsonObject))
    }

    suspend fun patch_albums_id(id: String, body: NameRequest): MutationResult {
        // Renames an album using the same NameRequest body as patch_spaces_id_name.
        return json.decodeFromJsonElement<MutationResult>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8"), "PATCH", json.encodeToJsonElement<NameRequest>(body).jsonObject))
    }

    suspend fun delete_albums_id(id: String): MutationResult {
        // The DELETE has a null body; the album id in the path is the only input.
        return json.decodeFromJsonElement<MutationResult>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8"), "DELETE", null))
    }

    suspend fun get_albums_id_assets(id: String): List<Asset> {
        // The response must be a JSON array of assets, read in a single call with no cursor.
        return json.decodeFromJsonElement<List<Asset>>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8") + "/assets", "GET", null))
    }

    suspend fun post_albums_id_assets(id: String, body: AssetPlacementRequest): MutationResult {
        // Shares the "albums/{id}/assets" path and AssetPlacementRequest body with the DELETE
        // below; only the verb differs.
        return json.decodeFromJsonElement<MutationResult>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8") + "/assets", "POST", json.encodeToJsonElement<AssetPlacementRequest>(body).jsonObject))
    }

    suspend fun delete_albums_id_assets(id: String, body: AssetPlacementRequest): MutationResult {
        // Sends its body with DELETE, like delete_frames_id_albums.
        return json.decodeFromJsonElement<MutationResult>(transport.send("albums/" + URLEncoder.encode(id, "UTF-8") + "/assets", "DELETE", json.encodeToJsonElement<AssetPlacementRequest>(body).jsonObject))
    }

    suspend fun get_assets(spaceId: String? = null, trash: String? = null, cursor: String? = null, kind: String? = null): AssetPage {
        // Up to four optional parameters join in a fixed order: spaceId, trash, cursor, kind. With
        // spaceId "s1", cursor "c" and the others null, the path is "assets?spaceId=s1&cursor=c".
        // trash is a String and is sent exactly as given.
        return json.decodeFromJsonElement<AssetPage>(transport.send("assets" + listOf(spaceId?.let { "spaceId=" + URLEncoder.encode(it, "UTF-8") }, trash?.let { "trash=" + URLEncoder.encode(it, "UTF-8") }, cursor?.let { "cursor=" + URLEncoder.encode(it, "UTF-8") }, kind?.let { "kind=" + URLEncoder.encode(it, "UTF-8") }).filterNotNull().joinToString("&").let { query -> if (query.isEmpty()) "" else "?$query" }, "GET", null))
    }

    /**
     * Lists the asset submissions.
     *
     * GET assets/submissions
     *
     * Returns: the submitted assets
     */
    public suspend fun get_assets_submissions(): List<Asset> {
        // Returns the full list in one response, while get_assets_submissions_page below reads the
        // same collection a page at a time.
        val path = "assets/submissions"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(ListSerializer(Asset.serializer()), element)
    }

    /**
     * Lists the asset submissions one page at a time.
     *
     * GET assets/submissions/page
     *
     * Query params:
     * - cursor: Cursor of the page to fetch. Omit to start at the beginning.
     *
     * Returns: one page of submissions
     */
    public suspend fun get_assets_submissions_page(cursor: String? = null): AssetPage {
        var path = "assets/submissions/page"
        val query = mutableListOf<String>()
            .apply {
                // apply adds the cursor only when it is non-null. An empty string still adds
                // "cursor=", while null leaves the list empty.
                cursor?.let { add("cursor=" + URLEncoder.encode(it, "UTF-8")) }
            }
            .joinToString("&")
        // With a cursor of "p/2" the final path is "assets/submissions/page?cursor=p%2F2"; with
        // none it stays bare.
        if (query.isNotEmpty()) path = "$path?$query"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(AssetPage.serializer(), element)
    }

    /**
     * Gets an asset.
     *
     * GET assets/{id}
     *
     * Returns: the asset
     */
    public suspend fun get_assets_id(id: String): Asset {
        // Reads one asset by id, and the response is decoded as a single Asset object rather than
        // as a list.
        val path = "assets/" + URLEncoder.encode(id, "UTF-8")
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(Asset.serializer(), element)
    }

    /**
     * Updates an asset.
     *
     * PATCH assets/{id}
     *
     * Returns: the result of the update
     */
    public suspend fun patch_assets_id(id: String, body: AssetPatch): MutationResult {
        // Sends only what the AssetPatch body encodes, and with explicitNulls off, null fields are
        // left out of that body.
        val path = "assets/" + URLEncoder.encode(id, "UTF-8")
        val bodyJson = json.encodeToJsonElement(AssetPatch.serializer(), body).jsonObject
        val element = transport.send(path, "PATCH", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    /**
     * Deletes an asset.
     *
     * DELETE assets/{id}
     *
     * Query params:
     * - purge: Sent as the `purge` query parameter when given.
     *
     * Returns: the result of the delete
     */
    public suspend fun delete_assets_id(id: String, purge: String? = null): MutationResult {
        var path = "assets/" + URLEncoder.encode(id, "UTF-8")
        val query = mutableListOf<String>()
            .apply {
                // Any non-null purge value is forwarded verbatim. purge "true" on id "a1" gives
                // "assets/a1?purge=true", and null sends plain "assets/a1".
                purge?.let { add("purge=" + URLEncoder.encode(it, "UTF-8")) }
            }
            .joinToString("&")
        if (query.isNotEmpty()) path = "$path?$query"
        val element = transport.send(path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    /**
     * Restores an asset.
     *
     * POST assets/{id}/restore
     *
     * Returns: the result of the restore
     */
    public suspend fun post_assets_id_restore(id: String): MutationResult {
        // Sends a POST with a null body; the asset id in the path is all the restore needs.
        val path = "assets/" + URLEncoder.encode(id, "UTF-8") + "/restore"
        val element = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    /**
     * Gets the URL of an asset.
     *
     * GET assets/{id}/url
     *
     * Query params:
     * - variant: Sent as the `variant` query parameter when given.
     *
     * Returns: the media URL
     */
    public suspend fun get_assets_id_url(id: String, variant: String? = null): MediaURL {
        var path = "assets/" + URLEncoder.encode(id, "UTF-8") + "/url"
        val query = mutableListOf<String>()
            .apply {
                // With variant "thumb" the path becomes "assets/{id}/url?variant=thumb"; with
                // null, the request has no query.
                variant?.let { add("variant=" + URLEncoder.encode(it, "UTF-8")) }
            }
            .joinToString("&")
        if (query.isNotEmpty()) path = "$path?$query"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(MediaURL.serializer(), element)
    }

    /**
     * Sends an asset as frames.
     *
     * POST assets/{id}/frames
     *
     * Returns: the result of the send
     */
    public suspend fun post_assets_id_frames(id: String, body: SendRequest): MutationResult {
        // The frames to send to come from the SendRequest body. The same body type also drives the
        // DELETE and PATCH methods on this path.
        val path = "assets/" + URLEncoder.encode(id, "UTF-8") + "/frames"
        val bodyJson = json.encodeToJsonElement(SendRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    // Same path and SendRequest body as post_assets_id_frames; DELETE selects the removal.
    public suspend fun delete_assets_id_frames(id: String, body: SendRequest): MutationResult {
        val path = "assets/${URLEncoder.encode(id, "UTF-8")}/frames"
        val encoded = json.encodeToJsonElement(SendRequest.serializer(), body).jsonObject
        val result = transport.send(path, "DELETE", encoded)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }
    // Same path and body once more, with PATCH; only the verb separates the three frame operations
    // on an asset.
    public suspend fun patch_assets_id_frames(id: String, body: SendRequest): MutationResult {
        val path = "assets/${URLEncoder.encode(id, "UTF-8")}/frames"
        val encoded = json.encodeToJsonElement(SendRequest.serializer(), body).jsonObject
        val result = transport.send(path, "PATCH", encoded)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }
    // Decodes an UploadGrant, the same type that get_uploads_id returns for an existing upload.
    public suspend fun post_uploads(body: UploadRequest): UploadGrant {
        val path = "uploads"
        val encoded = json.encodeToJsonElement(UploadRequest.serializer(), body).jsonObject
        val result = transport.send(path, "POST", encoded)
        return json.decodeFromJsonElement(UploadGrant.serializer(), result)
    }
    // Returns every upload in one array, while get_uploads_page below adds a cursor.
    public suspend fun get_uploads(): List<Upload> {
        val path = "uploads"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(ListSerializer(Upload.serializer()), result)
    }
    public suspend fun get_uploads_page(cursor: String? = null): UploadPage {
        var path = "uploads/page"
        // A null cursor is filtered out before joining, so the first call can omit it.
        val queryItems = listOf(
            cursor?.let { "cursor=" + URLEncoder.encode(it, "UTF-8") },
        ).filterNotNull()
        val query = queryItems.joinToString("&")
        if (query.isNotEmpty()) path = "${path}?${query}"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(UploadPage.serializer(), result)
    }
    // Reads back an UploadGrant by id, matching what post_uploads returned at creation.
    public suspend fun get_uploads_id(id: String): UploadGrant {
        val path = "uploads/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(UploadGrant.serializer(), result)
    }
    public suspend fun delete_uploads_id(id: String): MutationResult {
        val path = "uploads/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }
    // The POST carries no body and decodes an Upload, not a MutationResult.
    public suspend fun post_uploads_id_complete(id: String): Upload {
        val path = "uploads/${URLEncoder.encode(id, "UTF-8")}/complete"
        val result = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(Upload.serializer(), result)
    }
    // The retry is identified only by the id in the path.
    public suspend fun post_uploads_id_retry(id: String): MutationResult {
        val path = "uploads/${URLEncoder.encode(id, "UTF-8")}/retry"
        val result = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    // Decodes a MediaURL, the same type that get_assets_id_url and the export download return.
    suspend fun get_uploads_id_original_url(id: String): MediaURL {
        val path = "uploads/" + URLEncoder.encode(id, "UTF-8") + "/original-url"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(MediaURL.serializer(), element)
    }

    // Sends a POST with no body; the caller has nothing to supply for registration.
    suspend fun post_device_register(): PairingRegistration {
        val path = "device/register"
        val element = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(PairingRegistration.serializer(), element)
    }

    // Takes the same RefreshRequest type as post_auth_refresh but decodes DeviceCredentials
    // instead of a Session.
    suspend fun post_device_refresh(body: RefreshRequest): DeviceCredentials {
        val path = "device/refresh"
        val requestBodyObject = json.encodeToJsonElement(RefreshRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(DeviceCredentials.serializer(), element)
    }

    // Shares "device/pairing" with the POST below; GET reads a PairingStatus.
    suspend fun get_device_pairing(): PairingStatus {
        val path = "device/pairing"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(PairingStatus.serializer(), element)
    }

    // Sends a POST with no body on the same path as get_device_pairing and reads a PairingRenewal.
    suspend fun post_device_pairing(): PairingRenewal {
        val path = "device/pairing"
        val element = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(PairingRenewal.serializer(), element)
    }

    suspend fun post_device_confirm(body: ConfirmRequest): MutationResult {
        val path = "device/confirm"
        val requestBodyObject = json.encodeToJsonElement(ConfirmRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    // Reads the Manifest with a GET and no parameters.
    suspend fun get_device_manifest(): Manifest {
        val path = "device/manifest"
        val element = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(Manifest.serializer(), element)
    }

    // Sends the acknowledgement in the AckRequest body.
    suspend fun post_device_ack(body: AckRequest): MutationResult {
        val path = "device/ack"
        val requestBodyObject = json.encodeToJsonElement(AckRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    // Returns an OTPResult, not a Session; post_auth_verify is the call that yields a Session.
    suspend fun post_auth_otp(body: OTPRequest): OTPResult {
        val path = "auth/otp"
        val requestBodyObject = json.encodeToJsonElement(OTPRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(OTPResult.serializer(), element)
    }

    // Decodes a Session from the verify response.
    suspend fun post_auth_verify(body: VerifyRequest): Session {
        val path = "auth/verify"
        val requestBodyObject = json.encodeToJsonElement(VerifyRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", requestBodyObject)
        return json.decodeFromJsonElement(Session.serializer(), element)
    }

    /** Exchanges a refresh request for a new session. */
    suspend fun post_auth_refresh(body: RefreshRequest): Session {
        // Encodes the body inline as the third argument, so encoding finishes before the request
        // is sent.
        val raw = transport.send("auth/refresh", "POST", json.encodeToJsonElement(RefreshRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Session.serializer(), raw)
    }

    /** Exchanges a provider-issued identity token for a session. */
    suspend fun post_auth_id_token(body: IdentityRequest): Session {
        // Same inline pattern as post_auth_refresh, decoding a Session.
        val raw = transport.send("auth/id-token", "POST", json.encodeToJsonElement(IdentityRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Session.serializer(), raw)
    }

    /** Posts an OAuth request and returns the resulting session. */
    suspend fun post_auth_oauth(body: OAuthRequest): Session {
        val raw = transport.send("auth/oauth", "POST", json.encodeToJsonElement(OAuthRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Session.serializer(), raw)
    }

    /** Logs out the signed-in account. */
    suspend fun post_auth_logout(): MutationResult {
        // Sends a POST with a null body; no account data goes in the request.
        val raw = transport.send("auth/logout", "POST", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), raw)
    }

    /** Requests a checkout for the given request. */
    suspend fun post_billing_checkout(body: CheckoutRequest): Checkout {
        // Decodes a Checkout, the type that post_billing_portal and post_auth_local_id also
        // return.
        val raw = transport.send("billing/checkout", "POST", json.encodeToJsonElement(CheckoutRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Checkout.serializer(), raw)
    }

    /** Requests a billing portal for the given request. */
    suspend fun post_billing_portal(body: PortalRequest): Checkout {
        // Reuses Checkout for the portal response.
        val raw = transport.send("billing/portal", "POST", json.encodeToJsonElement(PortalRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Checkout.serializer(), raw)
    }

    /** Submits an Apple purchase and returns the resulting entitlement. */
    suspend fun post_billing_apple(body: ApplePurchaseRequest): Entitlement {
        // Decodes an Entitlement, the same type that get_spaces_id_entitlement reads.
        val raw = transport.send("billing/apple", "POST", json.encodeToJsonElement(ApplePurchaseRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Entitlement.serializer(), raw)
    }

    /** Submits a Google purchase and returns the resulting entitlement. */
    suspend fun post_billing_google(body: GooglePurchaseRequest): Entitlement {
        // Also decodes an Entitlement, from a different request type.
        val raw = transport.send("billing/google", "POST", json.encodeToJsonElement(GooglePurchaseRequest.serializer(), body).jsonObject)
        return json.decodeFromJsonElement(Entitlement.serializer(), raw)
    }

    /** Fetches the app configuration. */
    suspend fun get_config(): AppConfiguration {
        // Reads the AppConfiguration with a GET that has no parameters.
        val raw = transport.send("config", "GET", null)
        return json.decodeFromJsonElement(AppConfiguration.serializer(), raw)
    }

    // URLEncoder.encode(String, String) declares UnsupportedEncodingException. Every Java platform
    // must support UTF-8, so the annotation serves only to list that exception for Java callers.
    @Throws(UnsupportedEncodingException::class)
    suspend fun get_billing_local(spaceId: String?, billingAccountId: String?): LocalBillingStatus {
        var path = "billing/local"
        // Both parameters are optional and must be passed explicitly. spaceId "s1" with
        // billingAccountId "b2" gives "billing/local?spaceId=s1&billingAccountId=b2", and passing
        // both as null gives plain "billing/local".
        val query = listOfNotNull(
            spaceId?.let { "spaceId=" + URLEncoder.encode(it, "UTF-8") },
            billingAccountId?.let { "billingAccountId=" + URLEncoder.encode(it, "UTF-8") },
        ).joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val response = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(LocalBillingStatus.serializer(), response)
    }

    // Returns a LocalBillingDraft, which get_billing_local_id reads again by id.
    suspend fun post_billing_local(body: LocalPurchaseRequest): LocalBillingDraft {
        val bodyJson = json.encodeToJsonElement(LocalPurchaseRequest.serializer(), body).jsonObject
        val response = transport.send("billing/local", "POST", bodyJson)
        return json.decodeFromJsonElement(LocalBillingDraft.serializer(), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_billing_local_id(id: String): LocalBillingDraft {
        val path = "billing/local/" + URLEncoder.encode(id, "UTF-8")
        val response = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(LocalBillingDraft.serializer(), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun post_billing_local_id_confirm(id: String, body: LocalConfirmRequest): LocalBillingResult {
        // The confirm body is encoded after the path is built; each step uses its own input.
        val path = "billing/local/" + URLEncoder.encode(id, "UTF-8") + "/confirm"
        val bodyJson = json.encodeToJsonElement(LocalConfirmRequest.serializer(), body).jsonObject
        val response = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(LocalBillingResult.serializer(), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun post_billing_local_id_action(id: String, body: LocalActionRequest): LocalBillingResult {
        // Decodes the same LocalBillingResult as the confirm and replay calls.
        val path = "billing/local/" + URLEncoder.encode(id, "UTF-8") + "/action"
        val bodyJson = json.encodeToJsonElement(LocalActionRequest.serializer(), body).jsonObject
        val response = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(LocalBillingResult.serializer(), response)
    }

    // Takes a LocalProviderRequest body with no id in the path.
    suspend fun post_billing_local_restore(body: LocalProviderRequest): LocalRestoreResult {
        val bodyJson = json.encodeToJsonElement(LocalProviderRequest.serializer(), body).jsonObject
        val response = transport.send("billing/local/restore", "POST", bodyJson)
        return json.decodeFromJsonElement(LocalRestoreResult.serializer(), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_billing_local_id_events(id: String): List<LocalEvent> {
        // Returns the draft's events as a list; an empty array yields an empty list.
        val path = "billing/local/" + URLEncoder.encode(id, "UTF-8") + "/events"
        val response = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(ListSerializer(LocalEvent.serializer()), response)
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun post_billing_local_id_replay(id: String, body: LocalReplayRequest): LocalBillingResult {
        // Replays with a LocalReplayRequest body and decodes a LocalBillingResult.
        val path = "billing/local/" + URLEncoder.encode(id, "UTF-8") + "/replay"
        val bodyJson = json.encodeToJsonElement(LocalReplayRequest.serializer(), body).jsonObject
        val response = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(LocalBillingResult.serializer(), response)
    }

    // Lists the account's exports in a single array, with no paging.
    suspend fun get_me_exports(): List<AccountExport> {
        val path = "me/exports"
        val response = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(ListSerializer(AccountExport.serializer()), response)
    }

    /** Create a user data export request. */
    suspend fun post_me_exports(
        body: ExportRequest,
    ): AccountExport {
        // Named arguments match transport.send's parameter names, so the path, method and body
        // cannot be swapped by their position.
        val res = transport.send(
            path = "me/exports",
            method = "POST",
            body = json.encodeToJsonElement(ExportRequest.serializer(), body).jsonObject,
        )
        return json.decodeFromJsonElement(AccountExport.serializer(), res)
    }

    /** Get an export request. */
    suspend fun get_me_exports_id(
        id: String,
    ): AccountExport {
        // Encodes the id into the path; a GET sends no body.
        val res = transport.send(
            path = "me/exports/" + URLEncoder.encode(id, "UTF-8"),
            method = "GET",
            body = null,
        )
        return json.decodeFromJsonElement(AccountExport.serializer(), res)
    }

    /** Delete an export request. */
    suspend fun delete_me_exports_id(
        id: String,
    ): AccountExport {
        // The DELETE decodes an AccountExport, not a MutationResult, so the caller gets the export
        // record back.
        val res = transport.send(
            path = "me/exports/" + URLEncoder.encode(id, "UTF-8"),
            method = "DELETE",
            body = null,
        )
        return json.decodeFromJsonElement(AccountExport.serializer(), res)
    }

    /** Retry an export request. */
    suspend fun post_me_exports_id_retry(
        id: String,
    ): MutationResult {
        // Sends a POST with no body to the export's retry path.
        val res = transport.send(
            path = "me/exports/" + URLEncoder.encode(id, "UTF-8") + "/retry",
            method = "POST",
            body = null,
        )
        return json.decodeFromJsonElement(MutationResult.serializer(), res)
    }

    /** Get the download URL of an export. */
    suspend fun get_me_exports_id_download(
        id: String,
    ): MediaURL {
        // Decodes a MediaURL for the export's download.
        val res = transport.send(
            path = "me/exports/" + URLEncoder.encode(id, "UTF-8") + "/download",
            method = "GET",
            body = null,
        )
        return json.decodeFromJsonElement(MediaURL.serializer(), res)
    }

    /** List admin notifications. */
    suspend fun get_admin_notifications(
        filter: String? = null,
        cursor: String? = null,
    ): NotificationPage {
        var path = "admin/notifications"
        // filter and cursor join in that order. filter "open" with cursor "c9" gives
        // "admin/notifications?filter=open&cursor=c9".
        val query = listOf(
            filter?.let { "filter=" + URLEncoder.encode(it, "UTF-8") },
            cursor?.let { "cursor=" + URLEncoder.encode(it, "UTF-8") },
        ).filterNotNull().joinToString("&")
        if (query.isNotEmpty()) path += "?" + query
        val res = transport.send(
            path = path,
            method = "GET",
            body = null,
        )
        return json.decodeFromJsonElement(NotificationPage.serializer(), res)
    }

    /** Review a notification. */
    suspend fun post_admin_notifications_id_review(
        id: String,
        body: NotificationReviewRequest,
    ): NotificationReviewResult {
        // Decodes a NotificationReviewResult rather than the common MutationResult.
        val res = transport.send(
            path = "admin/notifications/" + URLEncoder.encode(id, "UTF-8") + "/review",
            method = "POST",
            body = json.encodeToJsonElement(NotificationReviewRequest.serializer(), body).jsonObject,
        )
        return json.decodeFromJsonElement(NotificationReviewResult.serializer(), res)
    }

    /** Request cancellation of upload work. */
    suspend fun post_uploads_cancel_request(
        body: CancelUploadRequest,
    ): UploadCancellation {
        // The uploads to cancel come from the CancelUploadRequest body, since this path has no id
        // segment.
        val res = transport.send(
            path = "uploads/cancel-request",
            method = "POST",
            body = json.encodeToJsonElement(CancelUploadRequest.serializer(), body).jsonObject,
        )
        return json.decodeFromJsonElement(UploadCancellation.serializer(), res)
    }

    /** Update album order. */
    suspend fun put_albums_id_order(
        id: String,
        body: AlbumOrderRequest,
    ): MutationResult {
        // Sends a PUT with the AlbumOrderRequest body to the album's order path.
        val res = transport.send(
            path = "albums/" + URLEncoder.encode(id, "UTF-8") + "/order",
            method = "PUT",
            body = json.encodeToJsonElement(AlbumOrderRequest.serializer(), body).jsonObject,
        )
        return json.decodeFromJsonElement(MutationResult.serializer(), res)
    }

  /** Fetch the frame deliveries of one asset. */
  public suspend fun get_assets_id_delivery(id: String): List<FrameDelivery> {
    // Encodes the asset id once and splices it into "assets/{id}/delivery".
    val encodedId = URLEncoder.encode(id, "UTF-8")
    val path = "assets/${encodedId}/delivery"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(ListSerializer(FrameDelivery.serializer()), element)
  }

  /** List families for the admin endpoints, optionally filtered by a search query. */
  public suspend fun get_admin_spaces(q: String? = null, cursor: String? = null): AdminFamilyPage {
    var path = "admin/spaces"
    val queryParts = mutableListOf<String>()
    // Explicit ifs do the same job as the listOfNotNull pattern elsewhere. q "ann smith" with a
    // null cursor gives "admin/spaces?q=ann+smith".
    if (q != null) {
      val qEncoded = URLEncoder.encode(q, "UTF-8")
      queryParts.add("q=${qEncoded}")
    }
    if (cursor != null) {
      val cursorEncoded = URLEncoder.encode(cursor, "UTF-8")
      queryParts.add("cursor=${cursorEncoded}")
    }
    // The parts are joined with "&" only when the list is non-empty, so a call with neither q nor
    // cursor requests bare "admin/spaces".
    if (queryParts.isNotEmpty()) path += "?" + queryParts.joinToString("&")
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminFamilyPage.serializer(), element)
  }

  /** List people for the admin endpoints, optionally filtered by a search query. */
  public suspend fun get_admin_users(q: String? = null, cursor: String? = null): AdminPersonPage {
    // Builds the same q-then-cursor query as get_admin_spaces, but for "admin/users".
    var path = "admin/users"
    val queryParts = mutableListOf<String>()
    if (q != null) {
      val qEncoded = URLEncoder.encode(q, "UTF-8")
      queryParts.add("q=${qEncoded}")
    }
    if (cursor != null) {
      val cursorEncoded = URLEncoder.encode(cursor, "UTF-8")
      queryParts.add("cursor=${cursorEncoded}")
    }
    if (queryParts.isNotEmpty()) path += "?" + queryParts.joinToString("&")
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminPersonPage.serializer(), element)
  }

  /** Show one family's detail for the admin endpoints. */
  public suspend fun get_admin_spaces_id(id: String): AdminFamilyDetail {
    // Encodes the id and reads one AdminFamilyDetail.
    val encodedId = URLEncoder.encode(id, "UTF-8")
    val path = "admin/spaces/${encodedId}"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminFamilyDetail.serializer(), element)
  }

  /** Show one person's detail for the admin endpoints. */
  public suspend fun get_admin_users_id(id: String): AdminPersonDetail {
    // Encodes the id and reads one AdminPersonDetail.
    val encodedId = URLEncoder.encode(id, "UTF-8")
    val path = "admin/users/${encodedId}"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminPersonDetail.serializer(), element)
  }

  /** List a family's subscriptions, one page at a time, for the admin endpoints. */
  public suspend fun get_admin_spaces_id_subscriptions(id: String, cursor: String? = null):
      AdminSubscriptionPage {
    val encodedId = URLEncoder.encode(id, "UTF-8")
    var path = "admin/spaces/${encodedId}/subscriptions"
    val queryParts = mutableListOf<String>()
    // Only the optional cursor goes into the query; the required id stays in the path.
    if (cursor != null) {
      val cursorEncoded = URLEncoder.encode(cursor, "UTF-8")
      queryParts.add("cursor=${cursorEncoded}")
    }
    if (queryParts.isNotEmpty()) path += "?" + queryParts.joinToString("&")
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(AdminSubscriptionPage.serializer(), element)
  }

  /** Return the presentation of one asset on one frame. */
  public suspend fun get_frames_id_assets_assetId_presentation(id: String, assetId: String):
      FramePresentation {
    // Both ids are encoded on their own: id "f1" and assetId "a 2" give
    // "frames/f1/assets/a+2/presentation".
    val encodedId = URLEncoder.encode(id, "UTF-8")
    val encodedAssetId = URLEncoder.encode(assetId, "UTF-8")
    val path = "frames/${encodedId}/assets/${encodedAssetId}/presentation"
    val element = transport.send(path, "GET", null)
    return json.decodeFromJsonElement(FramePresentation.serializer(), element)
  }

  // The body is encoded before the path is assigned; neither step depends on the other.
  public suspend fun post_auth_local_start(body: LocalAuthRequest): LocalAuthStart {
    val bodyElement = json.encodeToJsonElement(LocalAuthRequest.serializer(), body).jsonObject
    val path = "auth/local/start"
    val element = transport.send(path, "POST", bodyElement)
    return json.decodeFromJsonElement(LocalAuthStart.serializer(), element)
  }

    // Shares "auth/local/{id}" with post_auth_local_id below; the GET reads a LocalAuthFlow.
    suspend fun get_auth_local_id(id: String): LocalAuthFlow {
        val path = "auth/local/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(LocalAuthFlow.serializer(), result)
    }

    // The POST on the same path sends a LocalAuthDecision and decodes a Checkout.
    suspend fun post_auth_local_id(id: String, body: LocalAuthDecision): Checkout {
        val path = "auth/local/${URLEncoder.encode(id, "UTF-8")}"
        // The .jsonObject call throws if the serializer produces anything other than a JSON
        // object.
        val bodyJson = json.encodeToJsonElement(LocalAuthDecision.serializer(), body).jsonObject
        val result = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(Checkout.serializer(), result)
    }

    suspend fun get_me_support_media(cursor: String? = null): SupportMediaPage {
        var path = "me/support-media"
        // listOfNotNull with a single optional entry: a null cursor leaves "me/support-media"
        // unchanged.
        val query = listOfNotNull(cursor?.let { "cursor=${URLEncoder.encode(it, "UTF-8")}" }).joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(SupportMediaPage.serializer(), result)
    }

    // Decodes the SupportMediaRequest that the decision applies to, not a MutationResult.
    suspend fun post_me_support_media_id(id: String, body: SupportMediaDecision): SupportMediaRequest {
        val path = "me/support-media/${URLEncoder.encode(id, "UTF-8")}"
        val bodyJson = json.encodeToJsonElement(SupportMediaDecision.serializer(), body).jsonObject
        val result = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(SupportMediaRequest.serializer(), result)
    }

    suspend fun get_admin_support_media(userId: String? = null, cursor: String? = null): SupportMediaPage {
        var path = "admin/support-media"
        // userId comes before cursor; userId "u1" with a null cursor gives
        // "admin/support-media?userId=u1".
        val query = listOfNotNull(
            userId?.let { "userId=${URLEncoder.encode(it, "UTF-8")}" },
            cursor?.let { "cursor=${URLEncoder.encode(it, "UTF-8")}" },
        ).joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(SupportMediaPage.serializer(), result)
    }

    // Shares its path with get_admin_support_media; a POST with SupportMediaCreate adds an entry.
    suspend fun post_admin_support_media(body: SupportMediaCreate): SupportMediaRequest {
        val path = "admin/support-media"
        val bodyJson = json.encodeToJsonElement(SupportMediaCreate.serializer(), body).jsonObject
        val result = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(SupportMediaRequest.serializer(), result)
    }

    // The DELETE has no body, and the id is encoded into the path.
    suspend fun delete_admin_support_media_id(id: String): MutationResult {
        val path = "admin/support-media/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    suspend fun get_billing_accounts(spaceId: String? = null, cursor: String? = null): BillingAccountPage {
        var path = "billing/accounts"
        // spaceId comes before cursor, and either one can be null independently.
        val query = listOfNotNull(
            spaceId?.let { "spaceId=${URLEncoder.encode(it, "UTF-8")}" },
            cursor?.let { "cursor=${URLEncoder.encode(it, "UTF-8")}" },
        ).joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(BillingAccountPage.serializer(), result)
    }

    // cursor has no default, so callers must pass it, even as null.
    suspend fun get_spaces_spaceId_originals(spaceId: String, cursor: String?): StoredOriginalPage {
        var path = "spaces/${URLEncoder.encode(spaceId, "UTF-8")}/originals"
        val query = listOf(
            cursor?.let { "cursor=${URLEncoder.encode(it, "UTF-8")}" }
        ).filterNotNull().joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(StoredOriginalPage.serializer(), result)
    }

    suspend fun patch_spaces_spaceId_originals_source_id(
        spaceId: String,
        source: String,
        id: String,
        body: StoredOriginalKeep,
    ): MutationResult {
        // All three segments are encoded on their own. spaceId "s", source "a/b" and id "7" give
        // "spaces/s/originals/a%2Fb/7", so a slash in source cannot shift the id into another
        // segment.
        val path = "spaces/${URLEncoder.encode(spaceId, "UTF-8")}/originals/${URLEncoder.encode(source, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}"
        val bodyJson = json.encodeToJsonElement(StoredOriginalKeep.serializer(), body).jsonObject
        val result = transport.send(path, "PATCH", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    // Same three-segment path as the PATCH above, sent with DELETE and a null body.
    suspend fun delete_spaces_spaceId_originals_source_id(spaceId: String, source: String, id: String): MutationResult {
        val path = "spaces/${URLEncoder.encode(spaceId, "UTF-8")}/originals/${URLEncoder.encode(source, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}"
        val result = transport.send(path, "DELETE", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    // Adds "/retry" to the three-segment path and sends a POST with no body.
    suspend fun post_spaces_spaceId_originals_source_id_retry(spaceId: String, source: String, id: String): MutationResult {
        val path = "spaces/${URLEncoder.encode(spaceId, "UTF-8")}/originals/${URLEncoder.encode(source, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}/retry"
        val result = transport.send(path, "POST", null)
        return json.decodeFromJsonElement(MutationResult.serializer(), result)
    }

    // Adds "/original-url" to the path and decodes a MediaURL.
    suspend fun get_spaces_spaceId_originals_source_id_original_url(spaceId: String, source: String, id: String): MediaURL {
        val path = "spaces/${URLEncoder.encode(spaceId, "UTF-8")}/originals/${URLEncoder.encode(source, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}/original-url"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(MediaURL.serializer(), result)
    }

    suspend fun get_admin_upload_resources(filter: String? = null, spaceId: String? = null, cursor: String? = null): AdminUploadResourcePage {
        var path = "admin/upload-resources"
        // The fixed order is filter, spaceId, cursor. filter "stale" with cursor "c" gives
        // "admin/upload-resources?filter=stale&cursor=c".
        val query = listOf(
            filter?.let { "filter=${URLEncoder.encode(it, "UTF-8")}" },
            spaceId?.let { "spaceId=${URLEncoder.encode(it, "UTF-8")}" },
            cursor?.let { "cursor=${URLEncoder.encode(it, "UTF-8")}" }
        ).filterNotNull().joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(AdminUploadResourcePage.serializer(), result)
    }

    // Decodes an UploadResourceReviewResult specific to this review call.
    suspend fun post_admin_upload_resources_id_review(id: String, body: UploadResourceReview): UploadResourceReviewResult {
        val path = "admin/upload-resources/${URLEncoder.encode(id, "UTF-8")}/review"
        val bodyJson = json.encodeToJsonElement(UploadResourceReview.serializer(), body).jsonObject
        val result = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(UploadResourceReviewResult.serializer(), result)
    }

    // Adds "/download" to the path and decodes a StoredOriginalDownload, not a MediaURL.
    suspend fun get_spaces_spaceId_originals_source_id_download(spaceId: String, source: String, id: String): StoredOriginalDownload {
        val path = "spaces/${URLEncoder.encode(spaceId, "UTF-8")}/originals/${URLEncoder.encode(source, "UTF-8")}/${URLEncoder.encode(id, "UTF-8")}/download"
        val result = transport.send(path, "GET", null)
        return json.decodeFromJsonElement(StoredOriginalDownload.serializer(), result)
    }

    suspend fun get_device_settings(): FrameSettingsSnapshot {
        val path = "device/settings"
        // send is nested inside the decode call, so the response is decoded only after send
        // returns.
        return json.decodeFromJsonElement(FrameSettingsSnapshot.serializer(), transport.send(path, "GET", null))
    }

    // Sends a SettingsPatch just as patch_frames_id_settings does, but addresses the calling
    // device instead of a frame id.
    suspend fun patch_device_settings(body: SettingsPatch): FrameSettingsSnapshot {
        val bodyJson = json.encodeToJsonElement(SettingsPatch.serializer(), body).jsonObject
        return json.decodeFromJsonElement(FrameSettingsSnapshot.serializer(), transport.send("device/settings", "PATCH", bodyJson))
    }

    // Reads a WeatherSnapshot with no parameters.
    suspend fun get_device_weather(): WeatherSnapshot {
        val path = "device/weather"
        return json.decodeFromJsonElement(WeatherSnapshot.serializer(), transport.send(path, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_device_weather_locations(q: String? = null): List<WeatherLocation> {
        var path = "device/weather/locations"
        // An optional q that is null gives plain "device/weather/locations"; q "new york" gives
        // "?q=new+york".
        val query = listOf(q?.let { "q=${URLEncoder.encode(it, "UTF-8")}" })
            .filterNotNull()
            .joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        return json.decodeFromJsonElement(ListSerializer(WeatherLocation.serializer()), transport.send(path, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_frames_id_weather(id: String): WeatherSnapshot {
        // Encodes the frame id and reads that frame's WeatherSnapshot.
        val path = "frames/${URLEncoder.encode(id, "UTF-8")}/weather"
        return json.decodeFromJsonElement(WeatherSnapshot.serializer(), transport.send(path, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_frames_id_weather_locations(id: String, q: String? = null): List<WeatherLocation> {
        // Uses the same optional q handling as get_device_weather_locations, scoped by the frame
        // id in the path.
        var path = "frames/${URLEncoder.encode(id, "UTF-8")}/weather/locations"
        val query = listOf(q?.let { "q=${URLEncoder.encode(it, "UTF-8")}" })
            .filterNotNull()
            .joinToString("&")
        if (query.isNotEmpty()) path += "?$query"
        return json.decodeFromJsonElement(ListSerializer(WeatherLocation.serializer()), transport.send(path, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_frames_id_settings(id: String): FrameSettingsSnapshot {
        // Reads the snapshot type that patch_frames_id_settings returns.
        val path = "frames/${URLEncoder.encode(id, "UTF-8")}/settings"
        return json.decodeFromJsonElement(FrameSettingsSnapshot.serializer(), transport.send(path, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_spaces_id_dashboard(id: String): DashboardSummary {
        // Encodes the space id and decodes a DashboardSummary.
        val path = "spaces/${URLEncoder.encode(id, "UTF-8")}/dashboard"
        return json.decodeFromJsonElement(DashboardSummary.serializer(), transport.send(path, "GET", null))
    }

    @Throws(UnsupportedEncodingException::class)
    suspend fun get_frames_id_status(id: String): FrameStatus {
        // Encodes the frame id and decodes a FrameStatus.
        val path = "frames/${URLEncoder.encode(id, "UTF-8")}/status"
        return json.decodeFromJsonElement(FrameStatus.serializer(), transport.send(path, "GET", null))
    }
}
