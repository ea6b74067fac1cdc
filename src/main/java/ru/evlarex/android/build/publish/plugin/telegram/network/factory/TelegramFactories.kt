/*
 * Assembles the HTTP stack for the Telegram APIs: an OkHttp client that logs full request and
 * response bodies, a Retrofit builder with a kotlinx JSON converter, and API instances created
 * from that builder. Build the client first, pass it to the builder factory, then hand the builder
 * to the API factories.
 */
package ru.evlarex.android.build.publish.plugin.telegram.network.factory

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.gradle.api.logging.Logger
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.evlarex.android.build.publish.plugin.telegram.network.api.TelegramDistributionApi
import ru.evlarex.android.build.publish.plugin.telegram.network.api.TelegramWebhookApi

object TelegramClientFactory {
    fun build(logger: Logger, json: Json): OkHttpClient {
        val printer = Json(json) { prettyPrint = true }
        val logging = HttpLoggingInterceptor {
            // A logged line that parses as JSON is re-printed indented; otherwise it is logged
            // unchanged, at info level.
            logger.info(runCatching { printer.encodeToString(printer.parseToJsonElement(it)) }.getOrDefault(it))
        }
        return OkHttpClient.Builder().addInterceptor(logging.setLevel(HttpLoggingInterceptor.Level.BODY)).build()
    }
}

object TelegramRetrofitBuilderFactory {
    fun build(client: OkHttpClient, json: Json) = Retrofit.Builder().baseUrl("https://api.telegram.org")
        .client(client).addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
}

object TelegramDistributionApiFactory {
    /**
     * Each call builds a new Retrofit instance from the shared builder.
     */
    fun build(retrofitBuilder: Retrofit.Builder) = retrofitBuilder.build().create(TelegramDistributionApi::class.java)
}

object TelegramWebhookApiFactory {
    fun build(retrofitBuilder: Retrofit.Builder) = retrofitBuilder.build().create(TelegramWebhookApi::class.java)
}
