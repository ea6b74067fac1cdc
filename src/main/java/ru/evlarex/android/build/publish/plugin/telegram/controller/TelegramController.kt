/*
 * Posts HTML changelog messages and uploads files to Telegram chats through the Bot API, and reads
 * back the newest text message of a chat. Each request builds its method URL from an optional
 * server base and the bot token, and adds optional basic auth. The Retrofit call then runs
 * synchronously through check, which logs the HTTP status and throws a GradleException on a
 * non-success code. Sends and uploads go to the bots in list order, so a failure for one bot stops
 * the remaining ones.
 */
package ru.evlarex.android.build.publish.plugin.telegram.controller

import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Credentials
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger
import retrofit2.Call
import ru.evlarex.android.build.publish.plugin.telegram.controller.entity.ChatSpecificTelegramBot
import ru.evlarex.android.build.publish.plugin.telegram.controller.entity.TelegramLastMessage
import ru.evlarex.android.build.publish.plugin.telegram.network.api.TelegramDistributionApi
import ru.evlarex.android.build.publish.plugin.telegram.network.api.TelegramWebhookApi

interface TelegramController {

    fun send(
        changelog: String,
        header: String,
        userMentions: List<String>,
        issueUrlPrefix: String,
        issueNumberPattern: String,
        bots: List<ChatSpecificTelegramBot>,
    )

    fun upload(file: File, bots: List<ChatSpecificTelegramBot>)

    fun getLastMessage(botToken: String, serverBaseUrl: String?, chatId: String, topicId: String?): TelegramLastMessage?
}

class TelegramControllerImpl(
    private val telegramWebhookApi: TelegramWebhookApi,
    private val telegramDistributionApi: TelegramDistributionApi,
    private val logger: Logger,
) : TelegramController {

    override fun send(
        changelog: String,
        header: String,
        userMentions: List<String>,
        issueUrlPrefix: String,
        issueNumberPattern: String,
        bots: List<ChatSpecificTelegramBot>,
    ) {
        // The changelog is escaped before links are inserted, so the anchor tags stay unescaped
        // and the pattern runs on escaped text; e.g. "<b> & A-1" with pattern A-\d and prefix t/
        // becomes "&lt;b&gt; &amp; <a href="t/A-1">A-1</a>".
        val changes = escape(changelog).replace(Regex(issueNumberPattern)) {
            "<a href=\"$issueUrlPrefix${it.value}\">${it.value}</a>"
        }
        // Bold escaped header, mentions joined by spaces on the next line, then a blank line
        // before the changes; mentions are inserted without escaping.
        val text = "<b>${escape(header)}</b>\n${userMentions.joinToString(" ")}\n\n$changes"
        bots.forEach {
            telegramWebhookApi.sendMessage(url(it.serverBaseUrl, it.id, "sendMessage"), auth(it), it.chatId, it.topicId, text)
                .check()
        }
    }

    override fun upload(file: File, bots: List<ChatSpecificTelegramBot>) {
        // One multipart part is built once and reused for every bot.
        val document = MultipartBody.Part.createFormData("document", file.name, file.asRequestBody())
        bots.forEach {
            telegramDistributionApi.sendDocument(url(it.serverBaseUrl, it.id, "sendDocument"), auth(it), it.chatId, it.topicId, document)
                .check()
        }
    }

    /**
     * Keeps only updates carrying a message and returns the text of the last one that has text,
     * matches the chat, and matches the topic when one is given; returns null if none match. Ids
     * are compared through JSON toString, so a numeric id matches its plain digits, e.g. -1001,
     * while a string id would keep its quotes.
     */
    override fun getLastMessage(botToken: String, serverBaseUrl: String?, chatId: String, topicId: String?) =
        telegramWebhookApi.getUpdates(url(serverBaseUrl, botToken, "getUpdates")).check()!!["result"]!!.jsonArray
            .mapNotNull { it.jsonObject["message"]?.jsonObject }
            .lastOrNull {
                "text" in it && it["chat"]!!.jsonObject["id"].toString() == chatId &&
                    (topicId == null || it["message_thread_id"].toString() == topicId)
            }
            ?.let { TelegramLastMessage(it["text"]!!.jsonPrimitive.content) }

    /**
     * Executes on the calling thread and logs the status at lifecycle level. A 2xx code returns
     * the body; any other code throws with the same status text.
     */
    private fun <T> Call<T>.check() = execute().run {
        val status = "Telegram answered HTTP ${code()}"
        logger.lifecycle(status)
        if (isSuccessful) body() else throw GradleException(status)
    }

    private fun url(serverBaseUrl: String?, token: String, method: String) =
        "${serverBaseUrl ?: "https://api.telegram.org"}/bot$token/$method"

    /**
     * Null when the bot has no basic auth, so Retrofit leaves the Authorization header out.
     */
    private fun auth(bot: ChatSpecificTelegramBot) = bot.basicAuth?.let { Credentials.basic(it.username, it.password) }

    /**
     * The ampersand is replaced first so the entities produced for < and > are not escaped twice.
     */
    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
