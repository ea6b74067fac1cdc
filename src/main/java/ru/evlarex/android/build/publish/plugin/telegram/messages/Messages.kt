/*
 * Builds the error text for a bot name missing from telegram.bots.
 */
package ru.evlarex.android.build.publish.plugin.telegram.messages

fun noMatchingConfigurationMessage(botName: String) = "Telegram bot '$botName' is not in telegram.bots"
