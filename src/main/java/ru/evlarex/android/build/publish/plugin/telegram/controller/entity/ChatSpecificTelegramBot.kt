package ru.evlarex.android.build.publish.plugin.telegram.controller.entity

import kotlinx.serialization.Serializable

/**
 * Serializable lets this bot config be encoded and decoded by kotlinx.serialization.
 */
@Serializable
data class ChatSpecificTelegramBot(
    val name: String,
    val id: String,
    val serverBaseUrl: String?,
    val chatId: String,
    val topicId: String?,
    val basicAuth: BasicAuth?
) {

    /**
     * Nested serializable pair, null on the parent when no basic auth is given.
     */
    @Serializable
    data class BasicAuth(
        val username: String,
        val password: String
    )

}
