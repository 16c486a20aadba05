package dev.dorravo.client.network

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import net.fabricmc.loader.api.FabricLoader

/**
 * The device identity the HF launcher leaves for the client, sent with the hello so the server
 * can link the account to this device.
 */
object DeviceIdentityClient {
    data class DeviceIdentity(val installId: String, val machineSalt: String)

    /** Written by the launcher as {"installId": "...", "machineSalt": "..."}. */
    private const val FILE_NAME = "dorravo-device.json"

    private fun file(): Path = FabricLoader.getInstance().configDir.resolve(FILE_NAME)

    /**
     * Null when the game was not started by the launcher: the file is missing, unreadable, not a
     * JSON object, or either value is blank.
     */
    fun read(): DeviceIdentity? {
        val path = file()
        if (!Files.isRegularFile(path)) return null
        return runCatching {
            val root = JsonParser.parseString(path.readText()).asJsonObject
            val installId = root.get("installId")?.asString?.trim().orEmpty()
            val machineSalt = root.get("machineSalt")?.asString?.trim().orEmpty()
            if (installId.isEmpty() || machineSalt.isEmpty()) null else DeviceIdentity(installId, machineSalt)
        }.getOrNull()
    }
}
