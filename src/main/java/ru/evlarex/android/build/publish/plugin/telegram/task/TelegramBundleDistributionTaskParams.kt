/*
 * Groups the inputs for a bundle upload task; distributeBundle reads the variant name for the task
 * name and resolves bundleOutputFile only when the task runs.
 */
package ru.evlarex.android.build.publish.plugin.telegram.task

import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import ru.evlarex.android.build.publish.plugin.core.enity.BuildVariant

@Suppress("UnstableApiUsage")
data class TelegramBundleDistributionTaskParams(
    val baseFileName: Provider<String>,
    val buildVariant: BuildVariant,
    val bundleOutputFile: Provider<RegularFile>,
)
