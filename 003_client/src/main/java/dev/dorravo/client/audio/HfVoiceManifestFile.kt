package dev.dorravo.client.audio

/**
 * Only ids of the form dorravo:npc.<slug> get a sounds.json entry.
 */
data class HfVoiceManifestFile(
    val id: String,
    val path: String,
    val sha256: String,
    val sizeBytes: Long,
    val label: String = "",
)
