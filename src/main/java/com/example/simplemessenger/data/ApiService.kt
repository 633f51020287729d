/*
 * Declares the server's REST calls as Retrofit suspend functions, one per endpoint, so each call
 * runs inside a coroutine and either returns the parsed response type or throws. Request data
 * travels in one of three ways: as JSON bodies built from request classes, as query or path
 * parameters, or as multipart parts for files and avatars. Streaming downloads hand back a raw
 * ResponseBody that the caller reads and must close. The interface keeps no state, and several
 * endpoints take no user id, so the caller's identity is not carried in their signatures.
 */
package com.example.simplemessenger.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiService {

    @POST("/api/register")
    suspend fun register(
        @Body body: RegisterRequest
    ): RegisterResponse

    @POST("/api/login")
    suspend fun login(
        @Body body: LoginRequest
    ): LoginResponse

    /**
     * viewer_id goes in the query string; the contact and block lists below take no such
     * parameter.
     */
    @GET("/api/users")
    suspend fun getUsers(
        @Query("viewer_id") viewerId: Int
    ): List<UserDto>

    @GET("/api/contacts")
    suspend fun getContacts(): List<UserDto>

    @POST("/api/contacts")
    suspend fun addContact(
        @Body body: AddContactRequest
    ): SimpleResponse

    /**
     * peerId replaces the {peerId} segment of the path, and the request has no body.
     */
    @DELETE("/api/contacts/{peerId}")
    suspend fun removeContact(
        @Path("peerId") peerId: Int
    ): SimpleResponse

    @POST("/api/blocks")
    suspend fun blockUser(
        @Body body: BlockUserRequest
    ): SimpleResponse

    @DELETE("/api/blocks/{peerId}")
    suspend fun unblockUser(
        @Path("peerId") peerId: Int
    ): SimpleResponse

    @GET("/api/blocks")
    suspend fun getBlockedIds(): BlockedIdsResponse

    /** Удаляет всю переписку с собеседником. */
    @DELETE("/api/messages/peer/{peerId}")
    suspend fun clearMessagesWithPeer(
        @Path("peerId") peerId: Int
    ): ClearPeerMessagesResponse

    @GET("/api/me")
    suspend fun getMe(): MeResponse

    @POST("/api/ping")
    suspend fun ping(
        @Body body: PingRequest
    ): PingResponse

    @POST("/api/active_chat")
    suspend fun setActiveChat(
        @Body body: ActiveChatRequest
    ): SimpleResponse

    @POST("/api/fcm_token")
    suspend fun saveFcmToken(
        @Body body: FcmTokenRequest
    ): SimpleResponse

    @GET("/api/app/update")
    suspend fun getAppUpdateInfo(): AppUpdateInfoResponse

    /** Файл обновления с сервера (поток). */
    @Streaming
    @GET("/api/app/download")
    suspend fun downloadAppUpdate(): ResponseBody

    /**
     * Shares its path with getCallHistory; only the HTTP method, DELETE versus GET, separates
     * clearing from reading.
     */
    @DELETE("/api/call/history")
    suspend fun clearCallHistory(): SimpleResponse

    /**
     * Kotlin fills in the default of 100 at the call site, so limit=100 is sent whenever the
     * caller omits it.
     */
    @GET("/api/call/history")
    suspend fun getCallHistory(
        @Query("limit") limit: Int = 100
    ): CallHistoryResponse

    @POST("/api/call/invite")
    suspend fun callInvite(
        @Body body: CallInviteRequest
    ): CallInviteResponse

    @POST("/api/call/answer")
    suspend fun callAnswer(
        @Body body: CallAnswerRequest
    ): SimpleResponse

    @POST("/api/call/progress")
    suspend fun callProgress(
        @Body body: CallProgressRequest
    ): SimpleResponse

    @POST("/api/call/end")
    suspend fun callEnd(
        @Body body: CallEndRequest
    ): SimpleResponse

    /**
     * Posts to the same /api/call/end path as callEnd and differs only in the body type it
     * serializes.
     */
    @POST("/api/call/end")
    suspend fun callStop(
        @Body body: CallStopRequest
    ): SimpleResponse

    @GET("/api/call/status")
    suspend fun callStatus(
        @Query("call_id") callId: Int
    ): CallStatusResponse

    @POST("/api/call/signal")
    suspend fun callSignal(
        @Body body: CallSignalRequest
    ): SimpleResponse

    /**
     * Both call_id and since_id are required here, unlike getMessages and getGroupMessages, where
     * since_id defaults to 0.
     */
    @GET("/api/call/signals")
    suspend fun callSignals(
        @Query("call_id") callId: Int,
        @Query("since_id") sinceId: Int
    ): CallSignalsResponse

    @GET("/api/call/ice")
    suspend fun callIceServers(): IceServersResponse

    @POST("/api/messages")
    suspend fun sendMessage(
        @Body body: SendMessageRequest
    ): SendMessageResponse

    /**
     * Uses the same path as sendMessage but is sent as multipart: from_id, to_id and text become
     * named parts, while the unnamed file part must be a MultipartBody.Part that carries its own
     * form name.
     */
    @Multipart
    @POST("/api/messages")
    suspend fun sendMessageMultipart(
        @Part("from_id") fromId: RequestBody,
        @Part("to_id") toId: RequestBody,
        @Part("text") text: RequestBody,
        @Part file: MultipartBody.Part
    ): SendMessageResponse

    /**
     * since_id defaults to 0 when omitted, so the value is always sent as a query parameter.
     */
    @GET("/api/messages")
    suspend fun getMessages(
        @Query("from_id") fromId: Int,
        @Query("to_id") toId: Int,
        @Query("since_id") sinceId: Int = 0
    ): List<MessageDto>

    @Streaming
    @GET("/api/messages/{id}/file")
    suspend fun downloadMessageFile(
        @Path("id") id: Int
    ): ResponseBody

    @DELETE("/api/messages/{id}")
    suspend fun deleteMessage(
        @Path("id") id: Int
    ): SimpleResponse

    @POST("/api/messages/read")
    suspend fun markRead(
        @Body body: MarkReadRequest
    ): SimpleResponse

    /**
     * Only a file part is sent; no user id is attached.
     */
    @Multipart
    @POST("/api/user/avatar")
    suspend fun uploadAvatar(
        @Part file: MultipartBody.Part
    ): SimpleResponse

    @DELETE("/api/user/avatar")
    suspend fun deleteAvatar(): SimpleResponse

    @GET("/api/user/public_key")
    suspend fun getPublicKey(
        @Query("user_id") userId: Int
    ): PublicKeyResponse

    @POST("/api/user/public_key")
    suspend fun setPublicKey(
        @Body body: PublicKeyRequest
    ): SimpleResponse

    // ——— Групп: REST анықтамалары ———

    @POST("/api/groups")
    suspend fun createGroup(
        @Body body: CreateGroupRequest
    ): GroupCreateOrJoinResponse

    @GET("/api/groups")
    suspend fun getGroups(): GroupListResponse

    @GET("/api/groups/{groupId}/messages")
    suspend fun getGroupMessages(
        @Path("groupId") groupId: Int,
        @Query("since_id") sinceId: Int = 0
    ): GroupMessagesResponse

    @POST("/api/groups/{groupId}/messages")
    suspend fun sendGroupMessage(
        @Path("groupId") groupId: Int,
        @Body body: GroupSendMessageRequest
    ): GroupMessageEnvelopeResponse

    /**
     * Unlike sendMessageMultipart, this sends no from_id or to_id parts; the target group comes
     * from the path.
     */
    @Multipart
    @POST("/api/groups/{groupId}/messages")
    suspend fun sendGroupMessageMultipart(
        @Path("groupId") groupId: Int,
        @Part("text") text: RequestBody,
        @Part file: MultipartBody.Part
    ): GroupMessageEnvelopeResponse

    @GET("/api/groups/{groupId}")
    suspend fun getGroupDetail(
        @Path("groupId") groupId: Int
    ): GroupDetailResponse

    @POST("/api/groups/{groupId}/invite")
    suspend fun inviteUserToGroup(
        @Path("groupId") groupId: Int,
        @Body body: GroupInviteUserRequest
    ): SimpleResponse

    @POST("/api/groups/{groupId}/mute-all")
    suspend fun setGroupMuteAll(
        @Path("groupId") groupId: Int,
        @Body body: GroupMuteRequest
    ): SimpleResponse

    /**
     * Two path parameters select the group and the member, and the body reuses GroupMuteRequest,
     * the same type that setGroupMuteAll sends.
     */
    @POST("/api/groups/{groupId}/members/{userId}/mute")
    suspend fun setGroupMemberMuted(
        @Path("groupId") groupId: Int,
        @Path("userId") userId: Int,
        @Body body: GroupMuteRequest
    ): SimpleResponse

    /**
     * Sends no body; the group and the member come only from the path.
     */
    @POST("/api/groups/{groupId}/members/{userId}/ban")
    suspend fun banGroupMember(
        @Path("groupId") groupId: Int,
        @Path("userId") userId: Int
    ): SimpleResponse

    @Streaming
    @GET("/api/groups/messages/{messageId}/file")
    suspend fun downloadGroupMessageFile(
        @Path("messageId") messageId: Int
    ): ResponseBody

    @POST("/api/groups/join")
    suspend fun joinGroupByCode(
        @Body body: JoinGroupByCodeRequest
    ): GroupCreateOrJoinResponse

    @GET("/api/groups/invites")
    suspend fun getGroupInvites(): GroupInvitesResponse

    /**
     * inviteId is a String, unlike the Int ids used by every other path parameter here.
     */
    @POST("/api/groups/invites/{inviteId}/respond")
    suspend fun respondGroupInvite(
        @Path("inviteId") inviteId: String,
        @Body body: GroupInviteRespondRequest
    ): GroupCreateOrJoinResponse

    /**
     * Shares its path with getGroupDetail, and only the HTTP method differs.
     */
    @DELETE("/api/groups/{groupId}")
    suspend fun deleteGroup(
        @Path("groupId") groupId: Int
    ): SimpleResponse
}
