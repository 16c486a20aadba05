/*
 * Holds a manifest version and a string-to-string file map, both defaulting to empty.
 */
package dev.dorravo.client.audio

data class HfVoiceLocalIndex(
    val manifestVersion: String = "",
    val files: Map<String, String> = emptyMap(),
)
