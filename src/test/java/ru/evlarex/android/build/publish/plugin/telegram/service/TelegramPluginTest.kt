/*
 * Tests the Telegram service against a local Python stub of the Bot API on port 8081, configured
 * from the example project's build.gradle. The stub starts when the test class is created, and
 * reading its first output byte blocks until it has printed something. It is destroyed after all
 * tests. Both tests also check that an unknown bot name fails with the configuration error text.
 */
package ru.evlarex.android.build.publish.plugin.telegram.service

import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import org.testng.Assert.assertEquals
import org.testng.Assert.assertTrue
import org.testng.annotations.AfterClass
import org.testng.annotations.Test
import ru.evlarex.android.build.publish.plugin.telegram.controller.entity.DestinationTelegramBot

class TelegramPluginTest {
    private val stub = ProcessBuilder("python3", "stubs/telegram_bot_api.py", "8081").start().apply { inputStream.read() }
    private val project = ProjectBuilder.builder().withProjectDir(File("example")).build()
        .also { it.apply(mapOf("from" to "build.gradle")) }
    private val service = project.extensions.getByType(TelegramExtension::class.java).service.get()
    private val unknownBot = "Telegram bot 'x' is not in telegram.bots"

    @AfterClass
    fun stop() = stub.destroy()

    @Test
    fun sendsToTheTopicChatAndReadsItBack() {
        service.send("<b> & A-1", "v1", listOf("@a", "@b"), "t/", "A-\\d", listOf(DestinationTelegramBot("team", listOf("topic"))))
        // The expected text shows the escaped changelog, the bold header, space-joined mentions,
        // and the link built from prefix t/ and match A-1.
        assertEquals(service.getLastMessage("team", "topic", "7")?.text, "<b>v1</b>\n@a @b\n\n&lt;b&gt; &amp; <a href=\"t/A-1\">A-1</a>")
        // The "main" destination without a topic is expected to have no matching text message in
        // the stub.
        assertEquals(service.getLastMessage("team", "main", null), null)
        assertEquals(runCatching { service.getLastMessage("x", "", null) }.exceptionOrNull()?.message, unknownBot)
    }

    @Test
    fun uploadsBundleToEachDestinationChat() {
        File("example/app-release.aab").createNewFile()
        // Runs the task's actions directly rather than through Gradle's task graph, so no
        // dependent tasks run.
        project.tasks.getByName("telegramDistributionUploadBundleRelease").run { actions.forEach { it.execute(this) } }
        val updates = java.net.URL("http://localhost:8081/bot/getUpdates").readText()
        val document = "}, \"document\": {\"file_name\": \"app-release.aab\"}"
        // Matches raw JSON fragments of the stub's updates to confirm the bundle reached chat
        // -1001, and chat -1002 with 7 just before its chat field.
        assertTrue("{\"chat\": {\"id\": -1001$document" in updates && "7, \"chat\": {\"id\": -1002$document" in updates)
        val destinations = listOf(DestinationTelegramBot("x", listOf()))
        // Uploading to an unknown bot fails with the same configuration error.
        assertEquals(runCatching { service.upload(File(""), destinations) }.exceptionOrNull()?.message, unknownBot)
    }
}
