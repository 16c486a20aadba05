/*
 * Checks the chat mention suggester, its token helpers, the startup server-list entry and the
 * mannequin animation mixin against one shared ExampleHost. The mixins are not applied here, so
 * each mixin test builds an anonymous subclass, sets its fields by reflection and calls the
 * private handler through handler. All tests share the lazily started host, so online players,
 * custom suggestions and servers.json contents left by one test are still there for the next.
 */
package dev.dorravo.example

import com.mojang.authlib.GameProfile
import dev.dorravo.client.chat.HfChatMentionTokens
import dev.dorravo.client.mixin.ChatMentionSuggestionsMixin
import dev.dorravo.client.mixin.ClientMannequinAnimMixin
import dev.dorravo.client.mixin.LivingEntityAnimAccess
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import java.io.File
import java.util.UUID

class ChatServerListTest {
    companion object {
        /**
         * ServerList reads and writes this file in the working directory; it is deleted before the
         * host starts, so the program's own entry is the only one the first check sees.
         */
        private val servers = File("servers.json")
        /** Started once per JVM with an empty server list, then joined. */
        private val host by lazy { servers.delete(); ExampleHost().apply { start(); join("Me") } }
    }

    /** Calls the mixin's private handler as the game would once the mixin is applied. */
    private fun Any.handler(name: String, vararg args: Any): Any? =
        javaClass.superclass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

    /**
     * Reloads the list from disk and returns each entry's name and address in list order, paired
     * with how many entries are hidden.
     */
    private fun listed(): Pair<List<Pair<String, String>>, Int> {
        val list = ServerList(host.mc).apply { load() }
        return (0 until list.size()).map { list[it].name to list[it].ip } to list.hidden().size
    }

    @Test
    fun `typing @ in chat suggests the matching online players and server suggestions`() {
        // Crafter does not start with the typed m, so the suggester must filter it out.
        host.connection.onlinePlayers += listOf("Miner_1", "Crafter").map { PlayerInfo(GameProfile(UUID.randomUUID(), it)) }
        host.connection.suggestionsProvider.customTabSuggestions += "mayor"
        val box = EditBox(host.mc.font, 0, 0, 200, 20, Component.empty())
        // The anonymous subclass is what the handler runs on; its input field is the EditBox the
        // handler reads the typed text from.
        val suggestions = object : ChatMentionSuggestionsMixin() {}
        ChatMentionSuggestionsMixin::class.java.getDeclaredField("input").apply { isAccessible = true }.set(suggestions, box)
        fun offered(text: String): Any? {
            box.value = text
            return suggestions.handler("dorravo\$mentionSuggestions", host.connection.suggestionsProvider)
        }

        // With an @ prefix, matching players come first and the server's own suggestion gets an @
        // too; without one, only the plain server suggestion is offered and Miner_1 is left out.
        assertEquals(listOf("@Miner_1", "@mayor"), offered("hi @m"))
        assertEquals(listOf("mayor"), offered("hi m"))
    }

    @Test
    fun `mention tokens come from the last word, drop duplicates whatever the case and match ignoring case`() {
        val text = "hi there\t@aL"
        // lastWordIndex splits at any whitespace, the tab included, and gives 0 when the text has
        // none.
        assertEquals("@aL", text.substring(HfChatMentionTokens.lastWordIndex(text)))
        assertEquals(0, HfChatMentionTokens.lastWordIndex("@aL"))
        // Blank names and a bare @ are dropped, @ is added where it is missing, and @alex and ALEX
        // collapse onto the first spelling, Alex.
        val tokens = HfChatMentionTokens.tokensFromNames(listOf("Alex", "@alex", " ", "@", "Bo", "ALEX"))
        assertEquals(listOf("@Alex", "@Bo"), tokens)
        assertEquals(listOf("@Alex"), HfChatMentionTokens.matching(tokens, "@aL"))
        assertEquals(tokens, HfChatMentionTokens.matching(tokens, "@"))
        // A word without @ and an empty last word both match nothing.
        assertEquals(emptyList<String>(), HfChatMentionTokens.matching(tokens, "al"))
        assertEquals(emptyList<String>(), HfChatMentionTokens.matching(tokens, "hi ".substring(HfChatMentionTokens.lastWordIndex("hi "))))
    }

    @Test
    fun `client start lists Horizon Frontier once and shows a hidden entry again`() {
        val hf = "Horizon Frontier" to "play.frontier-server.example"
        // Reading host runs the lazy start against the deleted server file.
        host
        assertEquals(listOf(hf) to 0, listed())
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(host.mc)
        assertEquals(listOf(hf) to 0, listed())

        // The upper-case address with the default port, marked hidden, is taken as the same
        // server: it keeps its name HF, is shown again, and no second entry is added.
        servers.writeText("""[{"name":"Home","ip":"127.0.0.1","hidden":false},
            {"name":"HF","ip":"PLAY.FRONTIER-SERVER.EXAMPLE:25565","hidden":true}]""")
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(host.mc)
        assertEquals(listOf("Home" to "127.0.0.1", "HF" to "PLAY.FRONTIER-SERVER.EXAMPLE:25565") to 0, listed())
    }

    @Test
    fun `a ticking mannequin swings its arms`() {
        val mannequin = HostMannequin(host.mc.level!!)
        val mixin = object : ClientMannequinAnimMixin(), LivingEntityAnimAccess by mannequin {}
        // A single tick callback should update the swing time exactly once.
        mixin.handler("dorravo\$playerLikeAnims", CallbackInfo("tick", false))
        assertEquals(1, mannequin.swingTimeUpdates)
    }
}
