/*
 * On client start this loads the saved multiplayer list and makes sure the target address is
 * listed. It first searches the visible entries, then tries to unhide a matching entry, and only
 * then appends a new one. The list is saved after either change. Addresses are compared lowercased
 * and without a ':25565' suffix, so differences in case or in that port spelling do not create
 * duplicates.
 */
package dev.dorravo.client.server

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList

import org.slf4j.LoggerFactory

/**
 * Makes sure the Horizon Frontier server is in the vanilla multiplayer list.
 *
 * An entry that is already listed is left alone; a hidden entry for the same address is
 * unhidden via [ServerList.unhide]; otherwise a new entry is added with [ServerList.add].
 */
object HfServerListAutoAdd {

    private val log = LoggerFactory.getLogger("DorraVoClient")

    private const val SERVER_NAME = "Horizon Frontier"
    private const val SERVER_ADDRESS = "play.frontier-server.example"

    fun register() {
        ClientLifecycleEvents.CLIENT_STARTED.register { client ->
            ensureListed(client)
        }
    }

    private fun ensureListed(client: Minecraft) {
        // A new list is built and loaded on each call, so the check sees what is saved on disk
        // rather than any other in-memory copy.
        val serverList = ServerList(client)
        serverList.load()
        if (findByNormalizedAddress(serverList) != null) {
            log.debug("Server list already contains {}", SERVER_ADDRESS)
            return
        }

        val unhidden = unhideByNormalizedAddress(serverList)
        if (unhidden != null) {
            // Saving makes the unhide last; without it the change lives only in this local list
            // object.
            serverList.save()
            log.info("Unhid existing server entry for {}", unhidden.ip)
            return
        }

        // Passing false puts the new entry in the visible list, not the hidden one.
        serverList.add(
            ServerData(SERVER_NAME, SERVER_ADDRESS, ServerData.Type.OTHER),
            false,
        )
        serverList.save()
        log.info("Added {} ({}) to multiplayer server list", SERVER_NAME, SERVER_ADDRESS)
    }

    private fun findByNormalizedAddress(serverList: ServerList): ServerData? {
        val target = normalizeAddress(SERVER_ADDRESS)
        for (i in 0 until serverList.size()) {
            val entry = serverList[i]
            if (normalizeAddress(entry.ip) == target) return entry
        }
        return null
    }

    private fun unhideByNormalizedAddress(serverList: ServerList): ServerData? {
        val target = normalizeAddress(SERVER_ADDRESS)
        // Each spelling is passed to unhide in turn, so a hidden entry saved in upper case or with
        // the port can still be found. The first non-null result whose normalized address matches
        // is returned.
        for (candidate in addressVariants()) {
            val unhidden = serverList.unhide(candidate) ?: continue
            if (normalizeAddress(unhidden.ip) == target) return unhidden
        }
        return null
    }

    private fun addressVariants(): List<String> =
        listOf(
            SERVER_ADDRESS,
            "${SERVER_ADDRESS}:25565",
            SERVER_ADDRESS.uppercase(),
            "${SERVER_ADDRESS.uppercase()}:25565",
        )

    /**
     * Lowercasing happens before the suffix is stripped, so "Host.Net:25565" becomes "host.net".
     */
    private fun normalizeAddress(address: String): String =
        address.lowercase().removeSuffix(":25565")
}
