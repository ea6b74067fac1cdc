/*
 * Serializable Telegram bot settings hold an optional server URL, optional basic auth credentials
 * and a list of chats; plain classes hold destination names and message text.
 */
package ru.evlarex.android.build.publish.plugin.telegram.controller.entity

import kotlinx.serialization.Serializable

@Serializable
data class TelegramBot(
  val name: String,
  val id: String,
  val serverBaseUrl: String?,
  val basicAuth: BasicAuth?,
  val chats: List<Chat>,
) {
  @Serializable
  data class BasicAuth(val username: String, val password: String)

  @Serializable
  data class Chat(val name: String, val id: String, val topicId: String?)
}

/**
 * Holds bot and chat names as plain strings and, unlike TelegramBot, is not serializable.
 */
data class DestinationTelegramBot(val botName: String, val chatNames: List<String>)

data class TelegramLastMessage(val text: String)
