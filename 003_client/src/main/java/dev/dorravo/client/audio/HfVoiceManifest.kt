/*
 * Describes a voice release: its version, release time, base URL and listed files.
 */
package dev.dorravo.client.audio

data class HfVoiceManifest(
    val version: String,
    val releasedAt: String = "",
    val baseUrl: String,
    val files: List<HfVoiceManifestFile> = emptyList(),
)
