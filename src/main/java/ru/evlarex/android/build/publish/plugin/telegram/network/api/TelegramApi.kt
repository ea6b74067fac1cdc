/*
 * Declares Retrofit endpoints for the Bot API methods sendMessage, getUpdates and sendDocument;
 * each takes its full URL at call time, so the server can differ per bot.
 */
package ru.evlarex.android.build.publish.plugin.telegram.network.api

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface TelegramWebhookApi {
    /**
     * Sent as a form body; null topic or Authorization values are left out, and parse_mode
     * defaults to HTML.
     */
    @FormUrlEncoded
    @POST
    fun sendMessage(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Field("chat_id") chatId: String,
        @Field("message_thread_id") topicId: String?,
        @Field("text") text: String,
        @Field("parse_mode") parseMode: String = "HTML",
    ): Call<Unit>

    @GET
    fun getUpdates(@Url url: String): Call<JsonObject>
}

interface TelegramDistributionApi {
    /**
     * Chat and topic travel in the query string, the file as a multipart part.
     */
    @Multipart
    @POST
    fun sendDocument(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Query("chat_id") chatId: String,
        @Query("message_thread_id") topicId: String?,
        @Part document: MultipartBody.Part,
    ): Call<Unit>
}
