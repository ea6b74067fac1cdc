package ru.evlarex.android.build.publish.plugin.telegram.service

import java.io.File
import javax.inject.Inject
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import retrofit2.Retrofit
import ru.evlarex.android.build.publish.plugin.core.logger.LoggerService
import ru.evlarex.android.build.publish.plugin.telegram.controller.TelegramController
import ru.evlarex.android.build.publish.plugin.telegram.controller.TelegramControllerImpl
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

/**
 * Shared Gradle build service that owns the Telegram HTTP stack and resolves configured bots for
 * tasks.
 */
@Suppress("UnstableApiUsage")
abstract class TelegramService
@Inject constructor() :
    BuildService<TelegramService.Params> {

    interface Params : BuildServiceParameters {

        /**
         * Each entry is decoded into a TelegramBot through TelegramServiceBotsClosure when the
         * bots list is read.
         */
        val bots: ListProperty<String>
        val loggerService: Property<LoggerService>
    }

    internal abstract val clientProperty: Property<OkHttpClient>
    internal abstract val retrofitBuilderProperty: Property<Retrofit.Builder>
    internal abstract val distributionApiProperty: Property<TelegramDistributionApi>
    internal abstract val webhookApiProperty: Property<TelegramWebhookApi>
    internal abstract val controllerProperty: Property<TelegramController>

    // Unknown keys are ignored so that extra fields in Telegram responses do not fail decoding.
    private val json = Json { ignoreUnknownKeys = true }

    // Each property is wired lazily: nothing is built until controllerProperty is read, and the
    // chain only becomes present once loggerService is set.
    init {
        clientProperty
            .set(
                parameters.loggerService.map {
                    TelegramClientFactory.build(logger = it.logger, json = json)
                }
            )
        // The client and the Retrofit builder are derived from the same json instance, so logging
        // and conversion share the same lenient settings.
        retrofitBuilderProperty
            .set(
                clientProperty.map {
                    TelegramRetrofitBuilderFactory.build(
                        client = it,
                        json = json
                    )
                }
            )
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
        // The controller takes the logger from loggerService and both APIs from the same builder
        // chain; it is present only when all of them are present.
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

    // Re-read and decoded on every access, so the configured bots are not cached between calls.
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
        // Configured bots are narrowed to the requested destinations before sending; the same
        // mapping is used by upload.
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
        // Looks up by name; the first match wins if names repeat, and a name that is not
        // configured fails the build.
        val bot = bots.find { it.name == botName }
            ?: throw GradleException(noMatchingConfigurationMessage(botName))
        return controller.getLastMessage(
            botToken = bot.id,
            chatId = chatName,
            topicId = topicName
        )
    }
}
