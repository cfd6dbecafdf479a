package com.jallador.core

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// Suspend endpoint calls for frames (deletion, settings, content, members,
// invitations and albums) and for invitation acceptance. Each call builds a path,
// sends the request through the transport and decodes the JSON reply.
class GeneratedClient(
    private val transport: APITransport,
    private val json: Json,
) {

    suspend fun delete_frames_id(id: String): MutationResult {
        // Each segment is encoded on its own, so a "/" in the id becomes %2F and cannot add path
        // segments. URLEncoder uses form encoding, so a space becomes "+".
        val path = "frames/" + URLEncoder.encode(id, "UTF-8")
        val element = transport.send(path, "DELETE", null)
        // A reply that does not match MutationResult throws SerializationException rather than
        // returning a partial result.
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    suspend fun patch_frames_id_settings(id: String, body: SettingsPatch): FrameSettingsSnapshot {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/settings"
        // jsonObject throws IllegalArgumentException unless the patch encodes to a JSON object, so
        // every request body here must serialize as an object.
        val bodyJson = json.encodeToJsonElement(SettingsPatch.serializer(), body).jsonObject
        val element = transport.send(path, "PATCH", bodyJson)
        return json.decodeFromJsonElement(FrameSettingsSnapshot.serializer(), element)
    }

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

    suspend fun patch_frames_id_members_member(id: String, member: String, body: MemberPatch): MutationResult {
        // The id and member are encoded separately, which leaves the "/members/" separator
        // literal.
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/members/" + URLEncoder.encode(member, "UTF-8")
        val bodyJson = json.encodeToJsonElement(MemberPatch.serializer(), body).jsonObject
        val element = transport.send(path, "PATCH", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    suspend fun post_frames_id_invitations(id: String, body: InviteRequest): Invitation {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/invitations"
        val bodyJson = json.encodeToJsonElement(InviteRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(Invitation.serializer(), element)
    }

    suspend fun post_frames_id_albums(id: String, body: AlbumSyncRequest): MutationResult {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/albums"
        val bodyJson = json.encodeToJsonElement(AlbumSyncRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    suspend fun delete_frames_id_albums(id: String, body: AlbumSyncRequest): MutationResult {
        val path = "frames/" + URLEncoder.encode(id, "UTF-8") + "/albums"
        val bodyJson = json.encodeToJsonElement(AlbumSyncRequest.serializer(), body).jsonObject
        // Same path as post_frames_id_albums; only the method differs, and this DELETE carries a
        // body.
        val element = transport.send(path, "DELETE", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

    suspend fun post_invitations_accept(body: AcceptRequest): MutationResult {
        // Fixed path with no frame id in it, so nothing needs encoding.
        val path = "invitations/accept"
        val bodyJson = json.encodeToJsonElement(AcceptRequest.serializer(), body).jsonObject
        val element = transport.send(path, "POST", bodyJson)
        return json.decodeFromJsonElement(MutationResult.serializer(), element)
    }

}
