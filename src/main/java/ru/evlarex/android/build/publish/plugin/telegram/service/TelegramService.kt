/*
 * Registers a shared Gradle build service that posts changelogs and uploads build files to
 * configured Telegram chats. TelegramPlugin encodes each configured TelegramBot as a JSON string
 * into the service parameters, and TelegramServiceBotsClosure decodes them again whenever the
 * service reads its bots. Inside the service, lazy providers chain from the logger service to an
 * OkHttp client, a Retrofit builder, the webhook and distribution APIs and finally the controller.
 * Every public call first resolves destination bot and chat names into ChatSpecificTelegramBot
 * entries, then hands off to the controller. TelegramExtension sets its service field during
 * apply, and the upload tasks it registers use that field only when they run.
 */
package ru.evlarex.android.build.publish.plugin.telegram.service

import java.io.File
import javax.inject.Inject
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import retrofit2.Retrofit
import ru.evlarex.android.build.publish.plugin.core.logger.LoggerService
import ru.evlarex.android.build.publish.plugin.telegram.controller.TelegramController
import ru.evlarex.android.build.publish.plugin.telegram.controller.TelegramControllerImpl
import ru.evlarex.android.build.publish.plugin.telegram.controller.entity.ChatSpecificTelegramBot
import ru.evlarex.android.build.publish.plugin.telegram.controller.entity.DestinationTelegramBot
import ru.evlarex.android.build.publish.plugin.telegram.controller.entity.TelegramBot
import ru.evlarex.android.build.publish.plugin.telegram.controller.entity.TelegramLastMessage
import ru.evlarex.android.build.publish.plugin.telegram.messages.noMatchingConfigurationMessage
import ru.evlarex.android.build.publish.plugin.telegram.network.api.TelegramDistributionApi
import ru.evlarex.android.build.publish.plugin.telegram.network.api.TelegramWebhookApi
import ru.evlarex.android.build.publish.plugin.telegram.network.factory.TelegramClientFactory
import ru.evlarex.android.build.publish.plugin.telegram.network.factory.TelegramDistributionApiFactory
import ru.evlarex.android.build.publish.plugin.telegram.network.factory.TelegramRetrofitBuilderFactory
import ru.evlarex.android.build.publish.plugin.telegram.network.factory.TelegramWebhookApiFactory
import ru.evlarex.android.build.publish.plugin.telegram.task.TelegramApkDistributionTaskParams
import ru.evlarex.android.build.publish.plugin.telegram.task.TelegramBundleDistributionTaskParams

@Suppress("UnstableApiUsage")
abstract class TelegramService
@Inject constructor() :
    BuildService<TelegramService.Params> {

    // Each bots entry is one TelegramBot serialized by TelegramPlugin; loggerService supplies the
    // logger for both the HTTP client and the controller.
    interface Params : BuildServiceParameters {

        val bots: ListProperty<String>
        val loggerService: Property<LoggerService>
    }

    // These properties only hold provider chains set in init; no client, API or controller is
    // built until controllerProperty is queried.
    internal abstract val clientProperty: Property<OkHttpClient>
    internal abstract val retrofitBuilderProperty: Property<Retrofit.Builder>
    internal abstract val distributionApiProperty: Property<TelegramDistributionApi>
    internal abstract val webhookApiProperty: Property<TelegramWebhookApi>
    internal abstract val controllerProperty: Property<TelegramController>

    // This one Json instance is handed to both the client and Retrofit factories, so both parse
    // with unknown keys ignored.
    private val json = Json { ignoreUnknownKeys = true }

    init {
        clientProperty
            .set(
                parameters.loggerService.map {
                    TelegramClientFactory.build(logger = it.logger, json = json)
                }
            )
        retrofitBuilderProperty
            .set(
                clientProperty.map {
                    TelegramRetrofitBuilderFactory.build(
                        client = it,
                        json = json
                    )
                }
            )
        // The distribution and webhook APIs both derive from retrofitBuilderProperty, so they
        // share the same client configuration.
        distributionApiProperty
            .set(
                retrofitBuilderProperty.map {
                    TelegramDistributionApiFactory.build(
                        retrofitBuilder = it
                    )
                }
            )
        webhookApiProperty
            .set(
                retrofitBuilderProperty.map {
                    TelegramWebhookApiFactory.build(
                        retrofitBuilder = it
                    )
                }
            )
        // The controller needs the logger plus both APIs; zip combines the two API providers and
        // flatMap threads the logger in, so a missing logger service leaves the controller
        // unresolvable.
        controllerProperty
            .set(
                parameters.loggerService.map { it.logger }
                    .flatMap { logger ->
                        webhookApiProperty.zip(distributionApiProperty) { webhookApi, distributionApi ->
                            TelegramControllerImpl(
                                telegramWebhookApi = webhookApi,
                                telegramDistributionApi = distributionApi,
                                logger = logger
                            )
                        }
                    }
            )
    }

    // The JSON strings are decoded again on every access.
    private val bots: List<TelegramBot>
        get() = parameters.bots
            .map(TelegramServiceBotsClosure)
            .get()
    private val controller: TelegramController
        get() = controllerProperty.get()

    fun send(
        changelog: String,
        header: String,
        userMentions: List<String>,
        issueUrlPrefix: String,
        issueNumberPattern: String,
        destinationBots: List<DestinationTelegramBot>,
    ) {
        // Destinations are resolved on each call, so an unknown bot name fails here with a
        // GradleException before anything is sent.
        controller.send(
            changelog = changelog,
            header = header,
            userMentions = userMentions,
            issueUrlPrefix = issueUrlPrefix,
            issueNumberPattern = issueNumberPattern,
            bots = mapToChatSpecificBots(
                bots = bots,
                destinationBots = destinationBots
            )
        )
    }

    fun upload(
        file: File,
        destinationBots: List<DestinationTelegramBot>,
    ) {
        controller.upload(
            file = file,
            bots = mapToChatSpecificBots(bots, destinationBots)
        )
    }

    fun getLastMessage(
        botName: String,
        chatName: String,
        topicName: String?,
    ): TelegramLastMessage? {
        // An unknown bot name throws a GradleException, but an unknown chatName makes first throw
        // NoSuchElementException instead.
        val bot = bots.find { it.name == botName }
            ?: throw GradleException(noMatchingConfigurationMessage(botName))
        val chat = bot.chats.first { it.name == chatName }
        // The topic name is passed through unchanged as the topic id.
        return controller.getLastMessage(
            botToken = bot.id,
            serverBaseUrl = bot.serverBaseUrl,
            chatId = chat.id,
            topicId = topicName
        )
    }
}

/**
 * Decodes with the default Json, which rejects unknown keys; the strings come from
 * TelegramBot.serializer() in TelegramPlugin, so the shapes match.
 */
object TelegramServiceBotsClosure : Transformer<List<TelegramBot>, List<String>> {
    override fun transform(bots: List<String>) = bots.map { Json.decodeFromString<TelegramBot>(it) }
}

/**
 * Example: a destination with botName "ci" and chatNames ["qa","dev"], where bot "ci" has chats
 * qa, dev and ops, yields two entries. Destination chat names that the bot lacks are dropped
 * silently, and output order follows destinationBots, then the bot's chat order.
 */
fun mapToChatSpecificBots(bots: List<TelegramBot>, destinationBots: List<DestinationTelegramBot>) =
    destinationBots.flatMap { destination ->
        val bot = bots.find { it.name == destination.botName }
            ?: throw GradleException(noMatchingConfigurationMessage(destination.botName))
        // The auth object is built once per destination and shared by every chat entry from that
        // bot.
        val basicAuth = bot.basicAuth?.let { ChatSpecificTelegramBot.BasicAuth(it.username, it.password) }
        bot.chats.filter { it.name in destination.chatNames }
            .map { ChatSpecificTelegramBot(bot.name, bot.id, bot.serverBaseUrl, it.id, it.topicId, basicAuth) }
    }

class TelegramPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("telegram", TelegramExtension::class.java, project)
        val services = project.gradle.sharedServices
        // registerIfAbsent runs this configure action only when it first registers the service, so
        // bots from projects that apply the plugin later do not reach the service parameters.
        extension.service = services.registerIfAbsent("telegram", TelegramService::class.java) {
            it.parameters.bots.set(extension.bots.map { it.map { bot -> Json.encodeToString(TelegramBot.serializer(), bot) } })
            it.parameters.loggerService.set(services.registerIfAbsent("telegramLogger", LoggerService::class.java) {})
        }
    }
}

abstract class TelegramExtension(private val project: Project) {
    abstract val bots: ListProperty<TelegramBot>
    abstract val destinationBots: ListProperty<DestinationTelegramBot>
    lateinit var service: Provider<TelegramService>

    /**
     * For variant "release" this registers "telegramDistributionUploadRelease"; distributeBundle
     * would register "telegramDistributionUploadBundleRelease".
     */
    fun distributeApk(params: TelegramApkDistributionTaskParams) =
        upload("", params.buildVariant.name) { params.apkOutputFile.get().asFile }

    fun distributeBundle(params: TelegramBundleDistributionTaskParams) =
        upload("Bundle", params.buildVariant.name) { params.bundleOutputFile.get().asFile }

    /**
     * The file lambda and destinationBots.get() run inside doLast, so output files and
     * destinations are read at execution time, not at registration; usesService lets Gradle track
     * the task's use of the shared service.
     */
    private fun upload(kind: String, variant: String, file: () -> File) =
        project.tasks.register("telegramDistributionUpload$kind${variant.replaceFirstChar { it.uppercase() }}") {
            it.usesService(service)
            it.doLast { service.get().upload(file(), destinationBots.get()) }
        }
}
