/*
 * A Gradle build service that holds one shared logger named "telegram" for any code obtaining the
 * service.
 */
package ru.evlarex.android.build.publish.plugin.core.logger

import org.gradle.api.logging.Logging
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class LoggerService : BuildService<BuildServiceParameters.None> {
    val logger = Logging.getLogger("telegram")
}
