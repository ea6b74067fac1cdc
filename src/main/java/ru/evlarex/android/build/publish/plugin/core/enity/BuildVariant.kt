/*
 * Holds a build variant's name as a value compared by content.
 */
package ru.evlarex.android.build.publish.plugin.core.enity

data class BuildVariant(val name: String)
