/*
 * Declares the server's HTTP endpoints for Retrofit as suspend functions. Each returns a Response,
 * so callers check the status and body themselves. Login and registration send form fields, and
 * most api/ calls exchange typed request and response objects. Paths are relative to the Retrofit
 * base URL except in downloadFile, where @Url supplies the address.
 */
package com.privodor.chatnative.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

import okhttp3.MultipartBody
import okhttp3.ResponseBody

interface ApiService {
    /**
     * agree_terms defaults to "on", the value a checked form checkbox sends.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("agree_terms") agreeTerms: String = "on"
    ): Response<ResponseBody>

    /**
     * Posts to the same login endpoint. The code, with step defaulting to "totp", marks this
     * request as the code stage.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun loginCode(
        @Field("code") code: String,
        @Field("step") step: String = "totp"
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("register")
    suspend fun register(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("invite_code") inviteCode: String?,
        @Field("email") email: String? = null,
        @Field("phone") phone: String? = null
    ): Response<ResponseBody>

    /**
     * The format=object query is fixed in the path.
     */
    @GET("api/models?format=object")
    suspend fun getModels(): Response<ModelListResponse>

    @GET("api/rag_status")
    suspend fun getRagStatus(): Response<RagStatusResponse>

    @POST("api/rag")
    suspend fun setRag(@Body body: RagRequest): Response<RagStatusResponse>

    @POST("api/search_settings")
    suspend fun setSearchSettings(@Body body: SearchSettingsRequest): Response<SearchSettingsResponse>

    @GET("api/history")
    suspend fun getHistory(): Response<HistoryResponse>

    @GET("api/modes")
    suspend fun getModes(): Response<ModesResponse>

    @GET("api/user/quota")
    suspend fun getQuota(): Response<QuotaResponse>

    @POST("api/conversation")
    suspend fun saveConversation(
        @Body request: SaveConversationRequest
    ): Response<SaveConversationResponse>

    @GET("api/image/pricing")
    suspend fun getImagePricing(): Response<ImagePricingResponse>

    @POST("api/image/generations/{id}/ack")
    suspend fun ackGeneration(@Path("id") generationId: String): Response<SimpleResponse>

    /**
     * When limit or offset is null it is left out of the query, and the server's defaults apply.
     */
    @GET("api/conversation/{id}")
    suspend fun getConversation(
        @Path("id") id: Long,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Response<ConversationDetailResponse>

    @DELETE("api/conversation/{id}")
    suspend fun deleteConversation(@Path("id") id: Long): Response<SimpleResponse>

    @POST("api/user/bind_invite")
    suspend fun bindInvite(@Body request: BindInviteRequest): Response<BindInviteResponse>

    @POST("api/user/redeem_incentive")
    suspend fun redeemIncentive(@Body request: RedeemIncentiveRequest): Response<RedeemIncentiveResponse>

    /**
     * Sends a single multipart part built by the caller.
     */
    @Multipart
    @POST("api/upload")
    suspend fun uploadFile(@Part file: MultipartBody.Part): Response<UploadResponse>

    @Streaming
    @GET
    suspend fun downloadFile(@Url url: String): Response<ResponseBody>

}
